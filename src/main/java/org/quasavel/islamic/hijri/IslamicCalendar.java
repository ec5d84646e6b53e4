package org.quasavel.islamic.hijri;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The arithmetic (tabular) Hijri calendar, moved by a fixed number of days. MONTH counts from 1
 * (Muharram) to 12. Fields are converted through the epoch day (days since 1970-01-01), so the
 * subclasses only replace the three conversion hooks. Only what the app uses is kept: the fields
 * YEAR, MONTH, DAY_OF_MONTH, DAY_OF_WEEK and the 24-hour clock, the date resolved from YEAR, MONTH
 * and DAY_OF_MONTH, add() of months and days, and the month length.
 */
public class IslamicCalendar extends Calendar implements Hijri {
	private static final long serialVersionUID = 1L;
	private static final long DAY_MS = 24L * 60 * 60 * 1000;
	/** Epoch day of 1 Muharram 1 AH: Friday 16 July 622 (Julian). */
	private static final long EPOCH = -492148;
	private static final int HOUR_MS = 60 * 60 * 1000;
	private static final int[] MIN = { 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, -13 * HOUR_MS, 0 };
	private static final int[] LEAST_MAX = { 1, 1000000, 12, 50, 4, 29, 354, 7, 4, 1, 11, 23, 59, 59, 999, 14 * HOUR_MS, HOUR_MS / 3 };
	private static final int[] MAX = { 1, 1000000, 12, 52, 6, 30, 355, 7, 5, 1, 11, 23, 59, 59, 999, 14 * HOUR_MS, 2 * HOUR_MS };

	private final int different;

	/**
	 * @param days shift of the Hijri date: +1 shows the next day's date.
	 */
	public static IslamicCalendar getInstance(int days) {
		return new IslamicCalendar(days);
	}

	public IslamicCalendar(int days) {
		this(days, TimeZone.getDefault(), Locale.getDefault());
		setTimeInMillis(System.currentTimeMillis());
	}

	IslamicCalendar(int days, TimeZone zone, Locale locale) {
		super(zone, locale);
		this.different = days;
	}

	/** The day offset given to {@link #getInstance(int)}. */
	public int getDifferent() {
		return different;
	}

	@Override
	public GregorianCalendar toGregorianCalendar() {
		GregorianCalendar calendar = new GregorianCalendar(getTimeZone());
		calendar.setTimeInMillis(getTimeInMillis());
		return calendar;
	}

	/** Epoch day of the first day of the month (month 1..12). */
	protected long monthStart(int year, int month) {
		return tabular(year, month);
	}

	private static long tabular(int year, int month) {
		return EPOCH + (year - 1) * 354L + Math.floorDiv(3 + 11L * year, 30) + (59 * (month - 1) + 1) / 2;
	}

	protected int monthLength(int year, int month) {
		return (int) (tabular(month == 12 ? year + 1 : year, month % 12 + 1) - tabular(year, month));
	}

	/** {year, month, day} of an epoch day. */
	protected int[] toHijri(long epochDay) {
		int year = (int) Math.floorDiv(30 * (epochDay - EPOCH) + 10646, 10631);
		int month = 12;
		while (tabular(year, month) > epochDay)
			month--;
		return new int[] { year, month, (int) (epochDay - tabular(year, month)) + 1 };
	}

	/** A DAY_OF_MONTH past the month's ends moves the month. */
	@Override
	protected void computeTime() {
		long epochDay = monthStart(fields[YEAR], fields[MONTH]) - different + fields[DAY_OF_MONTH] - 1;
		long clock = ((fields[HOUR_OF_DAY] * 60L + fields[MINUTE]) * 60 + fields[SECOND]) * 1000 + fields[MILLISECOND];
		long local = epochDay * DAY_MS + clock;
		TimeZone zone = getTimeZone();
		time = local - zone.getOffset(local - zone.getRawOffset());
	}

	@Override
	protected void computeFields() {
		long local = time + getTimeZone().getOffset(time);
		long epochDay = Math.floorDiv(local, DAY_MS);
		int clock = (int) Math.floorMod(local, DAY_MS);
		int[] date = toHijri(epochDay + different);
		fields[YEAR] = date[0];
		fields[MONTH] = date[1];
		fields[DAY_OF_MONTH] = date[2];
		// 1970-01-01 was a Thursday.
		fields[DAY_OF_WEEK] = (int) Math.floorMod(epochDay + 4, 7) + SUNDAY;
		fields[HOUR_OF_DAY] = clock / HOUR_MS;
		fields[MINUTE] = clock / 60000 % 60;
		fields[SECOND] = clock / 1000 % 60;
		fields[MILLISECOND] = clock % 1000;
	}

	/** Adds months (keeping the day within the month) or days; the clock stays as it is. */
	@Override
	public void add(int field, int amount) {
		complete();
		int day = fields[DAY_OF_MONTH];
		if (field == MONTH) {
			int month = fields[MONTH] - 1 + amount, year = fields[YEAR] + Math.floorDiv(month, 12);
			month = Math.floorMod(month, 12) + 1;
			set(YEAR, year);
			set(MONTH, month);
			day = Math.min(day, monthLength(year, month));
		} else if (field == DAY_OF_MONTH)
			day += amount;
		else
			throw new IllegalArgumentException("Cannot add to field " + field);
		set(DAY_OF_MONTH, day);
		complete();
	}

	@Override
	public void roll(int field, boolean up) {
		throw new UnsupportedOperationException("Cannot roll field " + field);
	}

	@Override
	public int getActualMaximum(int field) {
		if (field != DAY_OF_MONTH)
			return super.getActualMaximum(field);
		complete();
		return monthLength(fields[YEAR], fields[MONTH]);
	}

	@Override
	public int getMinimum(int field) {
		return MIN[field];
	}

	@Override
	public int getMaximum(int field) {
		return MAX[field];
	}

	@Override
	public int getGreatestMinimum(int field) {
		return MIN[field];
	}

	@Override
	public int getLeastMaximum(int field) {
		return LEAST_MAX[field];
	}
}
