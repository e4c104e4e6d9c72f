package com.jalsaria.model;

import java.util.Calendar;

/**
 * A filter for the event list, made by the event filter dialog. Channel -1 and type 'N' mean any;
 * the time range counts only when both calendars are set.
 */
public class EventFilterCondition {
	public static final int ANY_CH = -1;
	public static final char ANY_TYPE = 'N';

	private int selectedCH = ANY_CH;
	private char selectedType = ANY_TYPE;
	private Calendar selectedStartCal = null;
	private Calendar selectedEndCal = null;

	/**
	 * @param ch 1-based channel, or -1 for any channel
	 * @param type event type 'A', 'L' or 'M', or 'N' for any type
	 * @param startCal start of the time range, or null
	 * @param endCal end of the time range, or null
	 */
	public EventFilterCondition(int ch, char type, Calendar startCal, Calendar endCal) {
		selectedCH = ch;
		selectedType = type;
		selectedStartCal = startCal;
		selectedEndCal = endCal;
	}

	public int getSelectedCH() {
		return selectedCH;
	}

	public char getSelectedType() {
		return selectedType;
	}

	public Calendar getSelectedStartCal() {
		return selectedStartCal;
	}

	public Calendar getSelectedEndCal() {
		return selectedEndCal;
	}
}
