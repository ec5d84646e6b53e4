/*
 * One entry of a day's prayer schedule: which time it is, a display label, its Date, and whether
 * it is the next one due. The nested enum converts times to and from the indexes 0 to 5.
 */
package org.quasavel.allahakbar.model;

import java.util.Date;

public class TimeHolder {
	public enum Time {
		FAJR,
		SUNRISE,
		DHUHR,
		ASR,
		MAGHRIB,
		ISHA;

		/**
		 * Any value other than 0 to 4, negatives and 5 or more included, gives ISHA.
		 */
		public static Time get(int i){
			switch(i){
			case 0: return FAJR;
			case 1: return SUNRISE;
			case 2: return DHUHR;
			case 3: return ASR;
			case 4: return MAGHRIB;
			default: return ISHA;
			}
		}
		/**
		 * Returns the same number as ordinal() and undoes get for 0 to 5.
		 */
		public int toInt(){
			switch(this){
			case FAJR: return 0;
			case SUNRISE: return 1;
			case DHUHR: return 2;
			case ASR: return 3;
			case MAGHRIB: return 4;
			default: return 5;
			}
		}
	}
	public Time id;
	public CharSequence label;
	public Date date;

	/**
	 * Only the four-argument constructor sets this; the two-argument one leaves it false and label
	 * null.
	 */
	public boolean isNextTime;

	public TimeHolder(Time id, Date date){
		this.id = id;	
		this.date = date;
	}
	public TimeHolder(Time id, CharSequence label, Date date, boolean isNext){
		this.id = id;
		this.label = label;
		this.date = date;
		this.isNextTime = isNext;
	}
}
