package org.quasavel.android.util;

import java.util.Calendar;

/**
 * The 6 x 7 grid of one month of any Calendar kind, with the week starting on the calendar's
 * getFirstDayOfWeek(). Cells before and after the month hold the neighbouring months' days.
 */
public class MonthDisplayHelper {
	private final int mOffset;
	private final int mDaysInMonth;
	private final int mDaysInPreviousMonth;
	private final int mSelected;

	/**
	 * @param month in the calendar's own numbering: 0-based for Gregorian, 1-based for the Hijri
	 *            calendars
	 * @param calendar gives the calendar kind and week start, and its own day is the selected one;
	 *            it is not changed
	 */
	public MonthDisplayHelper(int year, int month, Calendar calendar) {
		Calendar first = (Calendar) calendar.clone();
		first.set(year, month, 1);
		mOffset = Math.floorMod(first.get(Calendar.DAY_OF_WEEK) - first.getFirstDayOfWeek(), 7);
		mDaysInMonth = first.getActualMaximum(Calendar.DAY_OF_MONTH);
		first.add(Calendar.MONTH, -1);
		mDaysInPreviousMonth = first.getActualMaximum(Calendar.DAY_OF_MONTH);
		boolean inMonth = calendar.get(Calendar.YEAR) == year && calendar.get(Calendar.MONTH) == month;
		mSelected = inMonth ? mOffset + calendar.get(Calendar.DAY_OF_MONTH) - 1 : -1;
	}

	/** The day number shown at a cell, of the previous or next month outside the current one. */
	public int getDayAt(int row, int column) {
		int day = row * 7 + column - mOffset + 1;
		if (day < 1)
			return mDaysInPreviousMonth + day;
		return day > mDaysInMonth ? day - mDaysInMonth : day;
	}

	public boolean isWithinCurrentMonth(int row, int column) {
		if (row < 0 || column < 0 || row > 5 || column > 6)
			return false;
		int day = row * 7 + column - mOffset + 1;
		return day >= 1 && day <= mDaysInMonth;
	}

	/** The grid position, 0 to 41, of the calendar's own day, or -1 if it is in another month. */
	public int getSelectedDay() {
		return mSelected;
	}
}
