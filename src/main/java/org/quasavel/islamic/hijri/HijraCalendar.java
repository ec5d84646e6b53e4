package org.quasavel.islamic.hijri;

import java.util.Calendar;
import java.util.Locale;

/**
 * The arithmetic (tabular) Hijri calendar with no day offset. MONTH counts from 1 to 12.
 */
public class HijraCalendar extends IslamicCalendar {
	private static final long serialVersionUID = 1L;

	/** Now, in the default time zone and locale. */
	public static HijraCalendar getInstance() {
		return new HijraCalendar();
	}

	public HijraCalendar() {
		super(0);
	}

	/** The same instant, time zone and week settings as the given calendar. */
	public HijraCalendar(Calendar calendar) {
		super(0, calendar.getTimeZone(), Locale.getDefault());
		setFirstDayOfWeek(calendar.getFirstDayOfWeek());
		setMinimalDaysInFirstWeek(calendar.getMinimalDaysInFirstWeek());
		setTimeInMillis(calendar.getTimeInMillis());
	}
}
