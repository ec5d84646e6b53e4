/*
 * Checks the Hijri calendars' conversions against fixed dates, both the tabular HijraCalendar and
 * UmmAlQuraCalendar, and also the offset-based IslamicCalendar. Along with conversion, it covers
 * field arithmetic across month and year ends, month lengths, cloning and MonthDisplayHelper's 6×7
 * grids. Gregorian inputs are built at noon in Asia/Riyadh, and Hijri dates are set in each
 * calendar's own one-based month numbering. gregorianDate converts back through the Hijri
 * interface for the round-trip checks.
 */
package org.quasavel.islamic.hijri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.quasavel.android.util.MonthDisplayHelper;

public class HijriCalendarTest {
	/**
	 * One zone for every instant, so the day boundaries used in conversion do not depend on the
	 * machine's default zone.
	 */
	private static final TimeZone ZONE = TimeZone.getTimeZone("Asia/Riyadh");

	/** Noon of a Gregorian date (month 1..12). */
	private static GregorianCalendar greg(int year, int month, int day) {
		GregorianCalendar calendar = new GregorianCalendar(ZONE);
		calendar.clear();
		// Noon keeps the date the same under any offset of up to 12 hours. Months are passed
		// one-based and stored zero-based.
		calendar.set(year, month - 1, day, 12, 0);
		return calendar;
	}

	/** Today's Umm al-Qura calendar, as the app gets it, moved to the given instant and zone. */
	private static UmmAlQuraCalendar ummAlQura(Calendar gregorian) {
		UmmAlQuraCalendar calendar = UmmAlQuraCalendar.getInstance();
		// The zone is set before the instant, so the fields are computed in the given zone.
		calendar.setTimeZone(gregorian.getTimeZone());
		calendar.setTimeInMillis(gregorian.getTimeInMillis());
		return calendar;
	}

	private static <T extends Calendar> T hijri(T calendar, int year, int month, int day) {
		// Sets the fields in the calendar's own numbering, for example month 9 for Ramadan.
		calendar.set(year, month, day);
		return calendar;
	}

	private static LocalDate gregorianDate(Calendar hijri) {
		Calendar c = ((Hijri) hijri).toGregorianCalendar();
		// Adds 1 because Gregorian Calendar months count from 0.
		return LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
	}

	private static void assertHijri(int year, int month, int day, Calendar c) {
		assertEquals(year + "/" + month + "/" + day, c.get(Calendar.YEAR) + "/" + c.get(Calendar.MONTH) + "/" + c.get(Calendar.DATE));
	}

	@Test
	public void convertsKnownDates() {
		UmmAlQuraCalendar ramadan = ummAlQura(greg(2024, 3, 11));
		assertHijri(1445, Hijri.RAMADAN, 1, ramadan);
		// 11 March 2024 was a Monday, and the Hijri calendar reports the same weekday.
		assertEquals(Calendar.MONDAY, ramadan.get(Calendar.DAY_OF_WEEK));
		// The starting instant is irrelevant, because the fields are set to 1 Muharram 1446 before
		// the conversion.
		assertEquals(LocalDate.of(2024, 7, 7), gregorianDate(hijri(ummAlQura(greg(2000, 1, 1)), 1446, 1, 1)));

		// Tabular: 1 AH began on 16 July 622 Julian (19 July proleptic Gregorian) and every
		// 30-year cycle lasts 10631 days, so 1441 AH begins 48 cycles later.
		LocalDate muharram1441 = LocalDate.of(622, 7, 19).plusDays(48 * 10631L);
		// 48 × 10631 = 510288 days after 19 July 622 gives 1 September 2019.
		assertEquals(LocalDate.of(2019, 9, 1), muharram1441);
		assertEquals(muharram1441, gregorianDate(hijri(new HijraCalendar(greg(2000, 1, 1)), 1441, 1, 1)));
		assertHijri(1441, 1, 1, new HijraCalendar(greg(2019, 9, 1)));
		assertHijri(1445, 9, 1, new HijraCalendar(greg(2024, 3, 11)));
	}

	@Test
	public void keepsTheInstantAndClock() {
		GregorianCalendar gregorian = greg(2024, 3, 11);
		gregorian.set(Calendar.HOUR_OF_DAY, 23);
		gregorian.set(Calendar.MINUTE, 59);
		HijraCalendar hijra = new HijraCalendar(gregorian);
		assertEquals(gregorian.getTimeInMillis(), hijra.getTimeInMillis());
		// A time one minute before midnight keeps both its instant and its clock hour through the
		// Hijri calendar.
		assertEquals(23, hijra.get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void addsAcrossMonthAndYearEnds() {
		HijraCalendar calendar = hijri(new HijraCalendar(greg(2000, 1, 1)), 1441, 12, 29);
		// 29 Dhu al-Hijjah is the last day of tabular 1441, so adding one day rolls into the next
		// year, and subtracting one day returns.
		calendar.add(Calendar.DATE, 1);
		assertHijri(1442, 1, 1, calendar);
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		assertHijri(1441, 12, 29, calendar);

		UmmAlQuraCalendar ramadan = hijri(ummAlQura(greg(2000, 1, 1)), 1445, 9, 30);
		ramadan.add(Calendar.MONTH, 1);
		// Shawwal 1445 has only 29 days, so day 30 is capped at 29. The day then stays 29 through
		// the later month moves.
		assertHijri(1445, 10, 29, ramadan);
		ramadan.add(Calendar.MONTH, 3);
		assertHijri(1446, 1, 29, ramadan);
		ramadan.add(Calendar.MONTH, -13);
		assertHijri(1444, 12, 29, ramadan);
		ramadan.set(Calendar.DATE, 31); // Dhu al-Hijjah 1444 had 30 days
		assertHijri(1445, 1, 1, ramadan);
	}

	@Test
	public void monthLengths() {
		HijraCalendar calendar = hijri(new HijraCalendar(greg(2000, 1, 1)), 1441, 9, 10);
		// In the tabular scheme Ramadan has 30 days, Shawwal 29, and Dhu al-Hijjah 29 in a common
		// year but 30 in 1442.
		assertEquals(30, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		calendar.add(Calendar.MONTH, 1);
		assertEquals(29, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		calendar.set(Calendar.MONTH, 12);
		assertEquals(29, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		calendar.set(Calendar.YEAR, 1442); // a leap year of the cycle
		assertEquals(30, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

		UmmAlQuraCalendar ummAlQura = hijri(ummAlQura(greg(2000, 1, 1)), 1445, 8, 1);
		// Umm al-Qura lengths come from its own data: Sha'ban 1445 had 29 days and Ramadan 30.
		assertEquals(29, ummAlQura.getActualMaximum(Calendar.DAY_OF_MONTH));
		ummAlQura.add(Calendar.MONTH, 1);
		assertEquals(30, ummAlQura.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void offsetMovesTheDate() {
		long instant = greg(2019, 9, 1).getTimeInMillis();
		// An offset of +2 shifts the shown Hijri date without moving the instant: 1 September
		// 2019, which is 1 Muharram 1441 in the tabular scheme, reads as 3 Muharram.
		IslamicCalendar ahead = IslamicCalendar.getInstance(2);
		ahead.setTimeZone(ZONE);
		ahead.setTimeInMillis(instant);
		assertEquals(2, ahead.getDifferent());
		assertHijri(1441, 1, 3, ahead);
		assertEquals(instant, ahead.getTimeInMillis());

		IslamicCalendar behind = IslamicCalendar.getInstance(-1);
		behind.setTimeZone(ZONE);
		// With -1, 1 Muharram 1441 falls one Gregorian day later, on 2 September.
		assertEquals(LocalDate.of(2019, 9, 2), gregorianDate(hijri(behind, 1441, 1, 1)));
	}

	@Test
	public void cloneIsIndependent() {
		UmmAlQuraCalendar calendar = ummAlQura(greg(2024, 3, 11));
		UmmAlQuraCalendar copy = (UmmAlQuraCalendar) calendar.clone();
		assertEquals(calendar, copy);
		// 40 days from 1 Ramadan: the 30 days of Ramadan reach 1 Shawwal, and 10 more give 11
		// Shawwal, while the original stays put.
		copy.add(Calendar.DATE, 40);
		assertHijri(1445, 9, 1, calendar);
		assertHijri(1445, 10, 11, copy);
	}

	@Test
	public void monthGrids() {
		GregorianCalendar march = greg(2024, 3, 11);
		march.setFirstDayOfWeek(Calendar.SUNDAY);
		MonthDisplayHelper helper = new MonthDisplayHelper(2024, Calendar.MARCH, march);
		// With Sunday first, the grid begins at 25 February, so 29 February is in column 4 and 1
		// March in column 5.
		assertEquals(25, helper.getDayAt(0, 0)); // 1 March 2024 was a Friday
		assertFalse(helper.isWithinCurrentMonth(0, 4));
		assertEquals(1, helper.getDayAt(0, 5));
		assertTrue(helper.isWithinCurrentMonth(0, 5));
		assertEquals(15, helper.getSelectedDay());
		// Cell (5,6) is index 41, which is day 37 counted from 1 March at index 5, so 6 April.
		assertEquals(6, helper.getDayAt(5, 6));
		assertFalse(helper.isWithinCurrentMonth(5, 6));

		// 20 March 2024 is used with Saturday first, so Monday is column 2.
		UmmAlQuraCalendar ramadan = ummAlQura(greg(2024, 3, 20));
		ramadan.setFirstDayOfWeek(Calendar.SATURDAY);
		helper = new MonthDisplayHelper(1445, Hijri.RAMADAN, ramadan);
		assertEquals(28, helper.getDayAt(0, 0)); // Sha'ban 1445 had 29 days
		assertFalse(helper.isWithinCurrentMonth(0, 1));
		assertEquals(1, helper.getDayAt(0, 2)); // 1 Ramadan was a Monday
		// Index 31 is 30 Ramadan, the month's last day, and the next cell is 1 Shawwal.
		assertEquals(30, helper.getDayAt(4, 3));
		assertTrue(helper.isWithinCurrentMonth(4, 3));
		assertEquals(1, helper.getDayAt(4, 4));
		assertFalse(helper.isWithinCurrentMonth(4, 4));
		assertEquals(11, helper.getSelectedDay());
	}
}
