package org.quasavel.islamic.hijri;

import java.time.chrono.HijrahChronology;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.ValueRange;

/**
 * The Umm al-Qura calendar, converted with java.time's HijrahChronology. MONTH counts from 1 to 12.
 * Outside the years that chronology covers (about 1300 to 1600 AH) the tabular calendar is used.
 */
public class UmmAlQuraCalendar extends IslamicCalendar {
	private static final long serialVersionUID = 1L;
	private static final HijrahChronology CHRONOLOGY = HijrahChronology.INSTANCE;
	private static final ValueRange YEARS = CHRONOLOGY.range(ChronoField.YEAR);
	private static final long FIRST_DAY = CHRONOLOGY.date((int) YEARS.getMinimum(), 1, 1).toEpochDay();
	private static final long LAST_DAY = CHRONOLOGY.date((int) YEARS.getMaximum(), 12, 1).with(TemporalAdjusters.lastDayOfMonth())
			.toEpochDay();

	/** Now, in the default time zone and locale. */
	public static UmmAlQuraCalendar getInstance() {
		return new UmmAlQuraCalendar();
	}

	public UmmAlQuraCalendar() {
		super(0);
	}

	@Override
	protected long monthStart(int year, int month) {
		return YEARS.isValidValue(year) ? CHRONOLOGY.date(year, month, 1).toEpochDay()
				: super.monthStart(year, month);
	}

	@Override
	protected int monthLength(int year, int month) {
		return YEARS.isValidValue(year) ? CHRONOLOGY.date(year, month, 1).lengthOfMonth()
				: super.monthLength(year, month);
	}

	@Override
	protected int[] toHijri(long epochDay) {
		if (epochDay < FIRST_DAY || epochDay > LAST_DAY)
			return super.toHijri(epochDay);
		HijrahDate date = CHRONOLOGY.dateEpochDay(epochDay);
		return new int[] { date.get(ChronoField.YEAR), date.get(ChronoField.MONTH_OF_YEAR),
				date.get(ChronoField.DAY_OF_MONTH) };
	}
}
