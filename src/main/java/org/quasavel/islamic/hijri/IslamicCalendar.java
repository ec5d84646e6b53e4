package org.quasavel.islamic.hijri;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The arithmetic (tabular) Hijri calendar, moved by a fixed number of days. MONTH counts from 1
 * (Muharram) to 12. Fields are converted through the epoch day (days since 1970-01-01), so the
 * subclasses only replace the three conversion hooks. Date fields resolve from YEAR, MONTH and
 * DAY_OF_MONTH, or from DAY_OF_YEAR or DAY_OF_WEEK when one of those was set last.
 */
public class IslamicCalendar extends Calendar implements Hijri {
	private static final long serialVersionUID = 1L;
	private static final long DAY_MS = 24L * 60 * 60 * 1000;
	/** Epoch day of 1 Muharram 1 AH: Friday 16 July 622 (Julian). */
	private static final long EPOCH = -492148;
	private static final int HOUR_MS = 60 * 60 * 1000;
	private static final int[] MIN = { 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, -13 * HOUR_MS, 0 };
	private static final int[] GREATEST_MIN = { 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, -13 * HOUR_MS, 0 };
	private static final int[] LEAST_MAX = { 1, 1000000, 12, 50, 4, 29, 354, 7, 4, 1, 11, 23, 59, 59, 999, 14 * HOUR_MS, HOUR_MS / 3 };
	private static final int[] MAX = { 1, 1000000, 12, 52, 6, 30, 355, 7, 5, 1, 11, 23, 59, 59, 999, 14 * HOUR_MS, 2 * HOUR_MS };

	private final int different;
	/** The field set last among DAY_OF_MONTH (also MONTH), DAY_OF_YEAR and DAY_OF_WEEK. */
	private int dateField = DAY_OF_MONTH;
	/** True when HOUR or AM_PM was set after HOUR_OF_DAY. */
	private boolean hour12;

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
		calendar.setFirstDayOfWeek(getFirstDayOfWeek());
		calendar.setMinimalDaysInFirstWeek(getMinimalDaysInFirstWeek());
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

	@Override
	public void set(int field, int value) {
		super.set(field, value);
		if (field == MONTH || field == DAY_OF_MONTH || field == DAY_OF_YEAR || field == DAY_OF_WEEK)
			dateField = field == MONTH ? DAY_OF_MONTH : field;
		else if (field == HOUR || field == AM_PM || field == HOUR_OF_DAY)
			hour12 = field != HOUR_OF_DAY;
	}

	private int value(int field, int otherwise) {
		return isSet[field] ? fields[field] : otherwise;
	}

	private long dayStart(int year, long month) {
		return monthStart(year + (int) Math.floorDiv(month - 1, 12), (int) Math.floorMod(month - 1, 12) + 1) - different;
	}

	@Override
	protected void computeTime() {
		int year = value(YEAR, 1);
		if (value(ERA, AH) == BH)
			year = 1 - year;
		int month = value(MONTH, 1), day = value(DAY_OF_MONTH, 1);
		if (!isLenient() && (month < 1 || month > 12 || day < 1 || day > monthLength(year, month)))
			throw new IllegalArgumentException("Invalid Hijri date " + year + "/" + month + "/" + day);
		long epochDay;
		if (dateField == DAY_OF_YEAR) {
			epochDay = dayStart(year, 1) + value(DAY_OF_YEAR, 1) - 1;
		} else {
			epochDay = dayStart(year, month) + day - 1;
			if (dateField == DAY_OF_WEEK)
				epochDay += weekIndex(value(DAY_OF_WEEK, SUNDAY)) - weekIndex(dayOfWeek(epochDay));
		}
		long clock = hour12 ? value(AM_PM, AM) * 12L + value(HOUR, 0) : value(HOUR_OF_DAY, 0);
		clock = ((clock * 60 + value(MINUTE, 0)) * 60 + value(SECOND, 0)) * 1000 + value(MILLISECOND, 0);
		long local = epochDay * DAY_MS + clock;
		TimeZone zone = getTimeZone();
		time = local - zone.getOffset(local - zone.getRawOffset());
	}

	@Override
	protected void computeFields() {
		TimeZone zone = getTimeZone();
		int offset = zone.getOffset(time);
		long local = time + offset;
		long epochDay = Math.floorDiv(local, DAY_MS);
		int clock = (int) Math.floorMod(local, DAY_MS);
		int[] date = toHijri(epochDay + different);
		int dayOfYear = (int) (epochDay - dayStart(date[0], 1)) + 1;
		int dayOfWeek = dayOfWeek(epochDay);
		fields[ERA] = date[0] > 0 ? AH : BH;
		fields[YEAR] = date[0] > 0 ? date[0] : 1 - date[0];
		fields[MONTH] = date[1];
		fields[DAY_OF_MONTH] = date[2];
		fields[DAY_OF_YEAR] = dayOfYear;
		fields[DAY_OF_WEEK] = dayOfWeek;
		fields[DAY_OF_WEEK_IN_MONTH] = (date[2] - 1) / 7 + 1;
		fields[WEEK_OF_MONTH] = weekNumber(date[2], dayOfWeek);
		fields[WEEK_OF_YEAR] = weekNumber(dayOfYear, dayOfWeek);
		fields[HOUR_OF_DAY] = clock / HOUR_MS;
		fields[AM_PM] = fields[HOUR_OF_DAY] / 12;
		fields[HOUR] = fields[HOUR_OF_DAY] % 12;
		fields[MINUTE] = clock / 60000 % 60;
		fields[SECOND] = clock / 1000 % 60;
		fields[MILLISECOND] = clock % 1000;
		fields[ZONE_OFFSET] = zone.getRawOffset();
		fields[DST_OFFSET] = offset - zone.getRawOffset();
		Arrays.fill(isSet, true);
	}

	private static int dayOfWeek(long epochDay) {
		// 1970-01-01 was a Thursday.
		return (int) Math.floorMod(epochDay + 4, 7) + SUNDAY;
	}

	/** Position of a day of the week counted from getFirstDayOfWeek(), 0..6. */
	private int weekIndex(int dayOfWeek) {
		return Math.floorMod(dayOfWeek - getFirstDayOfWeek(), 7);
	}

	private int weekNumber(int dayOfPeriod, int dayOfWeek) {
		int periodStart = weekIndex(dayOfWeek - dayOfPeriod + 1);
		int week = (dayOfPeriod + periodStart - 1) / 7;
		return 7 - periodStart >= getMinimalDaysInFirstWeek() ? week + 1 : week;
	}

	@Override
	public void add(int field, int amount) {
		if (amount == 0)
			return;
		complete();
		switch (field) {
		case YEAR:
		case MONTH:
			int year = fields[ERA] == AH ? fields[YEAR] : 1 - fields[YEAR];
			long month = fields[MONTH] + (field == YEAR ? 12L * amount : amount) - 1;
			year += (int) Math.floorDiv(month, 12);
			setDate(year, (int) Math.floorMod(month, 12) + 1, fields[DAY_OF_MONTH]);
			break;
		case WEEK_OF_YEAR:
		case WEEK_OF_MONTH:
		case DAY_OF_WEEK_IN_MONTH:
			amount *= 7; // falls through: weeks are added as days
		case DAY_OF_MONTH:
		case DAY_OF_YEAR:
		case DAY_OF_WEEK:
			long epochDay = dayStart(fields[ERA] == AH ? fields[YEAR] : 1 - fields[YEAR], fields[MONTH])
					+ fields[DAY_OF_MONTH] - 1 + amount;
			int[] date = toHijri(epochDay + different);
			setDate(date[0], date[1], date[2]);
			break;
		case AM_PM:
			setTimeInMillis(time + 12L * HOUR_MS * amount);
			break;
		case HOUR:
		case HOUR_OF_DAY:
			setTimeInMillis(time + (long) HOUR_MS * amount);
			break;
		case MINUTE:
			setTimeInMillis(time + 60000L * amount);
			break;
		case SECOND:
			setTimeInMillis(time + 1000L * amount);
			break;
		case MILLISECOND:
			setTimeInMillis(time + amount);
			break;
		default:
			throw new IllegalArgumentException("Cannot add to field " + field);
		}
	}

	/** Sets the date, keeping the day within the month, and leaves the clock as it is. */
	private void setDate(int year, int month, int day) {
		set(ERA, year > 0 ? AH : BH);
		set(YEAR, year > 0 ? year : 1 - year);
		set(MONTH, month);
		set(DAY_OF_MONTH, Math.min(day, monthLength(year, month)));
		complete();
	}

	@Override
	public void roll(int field, boolean up) {
		roll(field, up ? 1 : -1);
	}

	@Override
	public void roll(int field, int amount) {
		complete();
		int year = fields[ERA] == AH ? fields[YEAR] : 1 - fields[YEAR];
		switch (field) {
		case YEAR:
			setDate(year + amount, fields[MONTH], fields[DAY_OF_MONTH]);
			break;
		case MONTH:
			setDate(year, Math.floorMod(fields[MONTH] - 1 + amount, 12) + 1, fields[DAY_OF_MONTH]);
			break;
		case DAY_OF_MONTH:
		case DAY_OF_YEAR:
			add(DAY_OF_MONTH, Math.floorMod(fields[field] - 1 + amount, getActualMaximum(field)) + 1 - fields[field]);
			break;
		case DAY_OF_WEEK:
			int index = weekIndex(fields[DAY_OF_WEEK]);
			add(DAY_OF_MONTH, Math.floorMod(index + amount, 7) - index);
			break;
		case AM_PM:
		case HOUR:
		case HOUR_OF_DAY:
		case MINUTE:
		case SECOND:
		case MILLISECOND:
			int range = MAX[field] + 1;
			set(field, Math.floorMod(fields[field] + amount, range));
			complete();
			break;
		default:
			throw new IllegalArgumentException("Cannot roll field " + field);
		}
	}

	@Override
	public int getActualMaximum(int field) {
		if (field != DAY_OF_MONTH && field != DAY_OF_YEAR)
			return super.getActualMaximum(field);
		complete();
		int year = fields[ERA] == AH ? fields[YEAR] : 1 - fields[YEAR];
		return field == DAY_OF_MONTH ? monthLength(year, fields[MONTH])
				: (int) (monthStart(year + 1, 1) - monthStart(year, 1));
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
		return GREATEST_MIN[field];
	}

	@Override
	public int getLeastMaximum(int field) {
		return LEAST_MAX[field];
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && other.getClass() == getClass()
				&& ((IslamicCalendar) other).different == different;
	}

	@Override
	public int hashCode() {
		return super.hashCode() ^ different;
	}
}
