/*
 * Packs a DST rule into one long: month, week, weekday, hour, minute, bias minutes and pad bits,
 * lowest field first. The constructor unpacks a stored value. The setters clamp fields and convert
 * them to stored form. recompute, which setValue calls, packs the fields back into dstValue; the
 * individual setters alone leave dstValue unchanged.
 */
package com.jalsaria.utils;

public class DSTTime {
	int month = 0;
	int week = 0;
	int wday = 0;
	int hour = 0;
	int min = 0;
	int biasMin = 0;
	int pad = 0;
	long theTime = 0;
	long dstValue = 0;
	
	// Unpacks month(4) week(3) wday(3) hour(5) min(6) biasMin(8) pad bits
	public DSTTime(long value) {
		this.dstValue = value;
		long v = value;
		this.month = (int) (v&0xf);
		v = v>>4;
		this.week = (int) (v&0x7);
		v = v>>3;
		this.wday = (int) (v&0x7);
		v = v>>3;
		this.hour = (int) (v&0x1f);
		v = v>>5;
		this.min = (int) (v&0x3f);
		v = v>>6;
		this.biasMin = (int) (v&0xff);
		v = v>>8;
		this.pad = (int) (v&0x7);
	}
	public int getMonth() {
		// Month and week are stored zero-based and returned one-based, so setMonth(3) stores 2 and
		// getMonth gives 3.
		return this.month+1;
	}
	public int getWeek() {
		return this.week+1;
	}
	public int getWday() {
		return this.wday;
	}
	/**
	 * Inverse of setHourMin: hour 2 and min 30 give 9000.
	 */
	public long getHourMin() {
		return this.hour*3600 + this.min*60;
	}
	public long getValue() {
		return this.dstValue;
	}
	public void setMonth(int mon) {
		this.month = mon-1;
		if (this.month < 0) this.month = 0;
		else if (this.month > 11) this.month = 11;
	}
	public void setWeek(int wk) {
		this.week = wk-1;
		if (this.week < 0) this.week = 0;
		else if (this.week > 4) this.week = 4;
	}
	public void setWday(int wd) {
		this.wday = wd;
		if (this.wday < 0) this.wday = 0;
		else if (this.wday > 6) this.wday = 6;
	}
	public void setHourMin(long theTime) {
		this.theTime = theTime;
		// Seconds are dropped: 5430 gives hour 1 and min 30, the same as 5400.
		this.min = (int) (theTime % 3600 / 60);
		this.hour = (int) (theTime / 3600);
	}
	
	public void setValue(int mon, int wk, int wd, long theTime) {
		setMonth(mon);
		setWeek(wk);
		setWday(wd);
		setHourMin(theTime);
		recompute();
	}
	
	public void recompute() {
		// Packs in the reverse order of the constructor. biasMin and pad keep whatever the
		// constructor read. For example, month 2 and week 1 put (1<<4)+2 = 18 in the low seven
		// bits.
		long v = this.pad;
		v = (v<<8)+(this.biasMin);
		v = (v<<6)+(this.min);
		v = (v<<5)+(this.hour);
		v = (v<<3)+(this.wday);
		v = (v<<3)+(this.week);
		v = (v<<4)+(this.month);
		this.dstValue = v;
	}
}
