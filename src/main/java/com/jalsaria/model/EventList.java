/*
 * Parses an HTML table of recorded events into EventInfo objects, sorts them by play index, and
 * derives a filtered list from an EventFilterCondition. parseEventListHTML appends rows to events
 * and marks data available on success. setFilterCondition followed by runFilter rebuilds
 * filterEvents, and getEvents returns whichever list applies. Both lists live as long as the
 * object and are returned by reference, so callers see the live lists.
 */
package com.jalsaria.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class EventList {
	public static final int MaxEventCount = 1000;
	public static final int ERROR_PARSE_ERROR = -1;
	public static final int ERROR_NULL_STRING = 1;
	public static final int ERROR_NO_ITEM = 2;

	private ArrayList<EventInfo> events = null;
	private ArrayList<EventInfo> filterEvents = null;
	private EventFilterCondition condition = null;
	private boolean dataAvailable = false;

	public EventList() {
		condition = null;
		events = new ArrayList<EventInfo>();
		filterEvents = new ArrayList<EventInfo>();
	}

	public ArrayList<EventInfo> getOriginEvents() {
		return events;
	}

	public ArrayList<EventInfo> getFilterEvents() {
		return filterEvents;
	}

	/**
	 * Once any condition is set this returns filterEvents, which stays empty or stale until
	 * runFilter is called.
	 */
	public ArrayList<EventInfo> getEvents() {
		return condition != null ? filterEvents : events;
	}

	public EventFilterCondition getCondition() {
		return condition;
	}

	/**
	 * Returns 0 on success, ERROR_NULL_STRING, ERROR_NO_ITEM, 3 when the header ending in
	 * "Type</td></tr>" is missing, or ERROR_PARSE_ERROR when a cell is not numeric or a tag is
	 * missing. Rows are appended without clearing events, and rows parsed before an exception stay
	 * in the list while the availability flag is left unchanged.
	 */
	public int parseEventListHTML(String aHTML) {

		if (aHTML == null) {
			return ERROR_NULL_STRING;
		}

		if (aHTML.indexOf("No available items!") != -1 || aHTML.indexOf("ERROR") != -1) {
			return ERROR_NO_ITEM;
		}
		
		String tagStart = "<tr><td>", tagEnd = "</td><td>";
		int searchPosition = aHTML.indexOf("Type</td></tr>");
		int EIF_SW, EIF_NO, EIF_CH, EIF_IND;
		long EIF_TS;
		char EIF_TYPE;

		if (searchPosition != -1) {
			// Skips the 14 characters of "Type</td></tr>" so the row search starts after the
			// header.
			searchPosition += 14;
		} else {
			return 3;
		}

		try {
			for (int i = 0; i < EventList.MaxEventCount; i++) {

				int startPoint = aHTML.indexOf(tagStart, searchPosition);

				if (startPoint != -1) {
					// the first end tag is searched from the previous position, not from the row start
					int endPoint = aHTML.indexOf(tagEnd, searchPosition);

					// A row holds five numeric cells separated by "</td><td>", then a type cell.
					// Each field's end tag becomes the start of the next field.
					EIF_SW = Integer.parseInt(aHTML.substring(startPoint + tagStart.length(), endPoint));

					int nextSearchPosition = endPoint + tagEnd.length();
					endPoint = aHTML.indexOf(tagEnd, nextSearchPosition);
					EIF_NO = Integer.parseInt(aHTML.substring(nextSearchPosition, endPoint));

					nextSearchPosition = endPoint + tagEnd.length();
					endPoint = aHTML.indexOf(tagEnd, nextSearchPosition);
					EIF_TS = Long.parseLong(aHTML.substring(nextSearchPosition, endPoint));

					nextSearchPosition = endPoint + tagEnd.length();
					endPoint = aHTML.indexOf(tagEnd, nextSearchPosition);
					EIF_CH = Integer.parseInt(aHTML.substring(nextSearchPosition, endPoint));

					nextSearchPosition = endPoint + tagEnd.length();
					endPoint = aHTML.indexOf(tagEnd, nextSearchPosition);
					EIF_IND = Integer.parseInt(aHTML.substring(nextSearchPosition, endPoint));

					nextSearchPosition = endPoint + tagEnd.length();
					// Only the first character of the last cell is kept as the type.
					EIF_TYPE = aHTML.substring(nextSearchPosition, nextSearchPosition + 1).charAt(0);

					events.add(new EventInfo(EIF_SW, EIF_NO, EIF_TS, EIF_CH, EIF_IND, EIF_TYPE));
					// The next search starts at the type cell, so the next "<tr><td>" found opens
					// the following row.
					searchPosition = nextSearchPosition;
				} else {
					break;
				}
			}
		} catch (Exception e) {
			return ERROR_PARSE_ERROR;
		}

		// Ascending play index, which also becomes the order of filterEvents.
		Collections.sort(events, new Comparator<EventInfo>() {
			@Override
			public int compare(EventInfo arg0, EventInfo arg1) {
				return arg0.getPlayIndex() - arg1.getPlayIndex();
			}
		});

		dataAvailable = true;
		return 0;

	}

	public boolean isAvailable() {
		return dataAvailable;
	}

	/**
	 * Only events is emptied; filterEvents and the condition keep their contents.
	 */
	public void reset() {
		events.clear();
		System.gc();
		dataAvailable = false;
	}

	public void setFilterCondition(final EventFilterCondition aCondition) {
		condition = aCondition;
	}

	/**
	 * Needs a non-null condition, which runFilter checks. An event passes only if each active
	 * criterion matches: the channel unless ANY_CH, a timestamp inside the inclusive start–end
	 * range when both calendars are set, and the type unless ANY_TYPE.
	 */
	private boolean validFilterEventInfo(final EventInfo aInfo) {
		boolean ret = true;

		if (condition.getSelectedCH() != EventFilterCondition.ANY_CH) {
			if (condition.getSelectedCH() != aInfo.getCH()) {
				ret = false;
			}
		}

		if (condition.getSelectedStartCal() != null && condition.getSelectedEndCal() != null) {

			final long fileTimestamp = aInfo.getTime();
			final long filterStartTimestamp = condition.getSelectedStartCal().getTimeInMillis();
			final long filterEndTimestamp = condition.getSelectedEndCal().getTimeInMillis();

			if (fileTimestamp < filterStartTimestamp || fileTimestamp > filterEndTimestamp) {
				ret = false;
			}

		}

		if (condition.getSelectedType() != EventFilterCondition.ANY_TYPE) {
			if (aInfo.getType() != condition.getSelectedType()) {
				ret = false;
			}
		}

		return ret;
	}

	/**
	 * Does nothing without a condition; otherwise it rebuilds filterEvents from scratch in the
	 * order of events.
	 */
	public void runFilter() {
		if (condition != null) {

			filterEvents.clear();

			for (int i = 0; i < events.size(); i++) {
				EventInfo aInfo = events.get(i);

				if (validFilterEventInfo(aInfo)) {
					filterEvents.add(aInfo);
				}
			}
		}
	}
}
