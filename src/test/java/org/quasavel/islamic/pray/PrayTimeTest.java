/*
 * Compares PrayTime's seven daily times against reference clock times for one city per calculation
 * method, each within two minutes. It also covers a daylight-saving date, the Hanafi Asr,
 * per-prayer minute adjustments and Hijri calendar input. The remaining tests check the
 * zone-to-method lookup and that high-latitude days still give seven ordered times spanning less
 * than a day. times() builds PrayTime from a one-based month, and assertTimes reads each result in
 * the given zone.
 */
package org.quasavel.islamic.pray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.quasavel.allahakbar.model.City;
import org.quasavel.islamic.hijri.Hijri;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Reference times were worked out separately with the NOAA (Meeus) solar formulas, not the
 * ones PrayTime uses; each must agree within two minutes.
 */
public class PrayTimeTest {

	private static List<Date> times(int y, int m, int d, double lat, double lng,
			String zone, CalculationMethod c, JuristicMethod j) {
		// m is one-based for callers; GregorianCalendar takes it zero-based.
		return new PrayTime(new GregorianCalendar(y, m - 1, d), lat, lng,
				TimeZone.getTimeZone(zone), c, j).getPrayerTimes();
	}

	/** Expected is fajr, sunrise, dhuhr, asr, sunset, maghrib, isha as "HH:mm" local times. */
	private static void assertTimes(String zone, List<Date> actual, String... expected) {
		assertEquals(7, actual.size());
		// Results are instants, so they are read in the target zone to compare clock minutes. For
		// example, "05:41" becomes 341 minutes.
		Calendar local = Calendar.getInstance(TimeZone.getTimeZone(zone));
		for (int i = 0; i < 7; i++) {
			local.setTime(actual.get(i));
			int minutes = local.get(Calendar.HOUR_OF_DAY) * 60 + local.get(Calendar.MINUTE);
			String[] hm = expected[i].split(":");
			int want = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
			assertTrue("time " + i + ": " + minutes + " vs " + expected[i], Math.abs(minutes - want) <= 2);
		}
	}

	@Test
	public void matchesReferenceTimesPerMethod() {
		assertTimes("Asia/Riyadh", times(2024, 1, 15, 21.4225, 39.8262, "Asia/Riyadh",
				CalculationMethod.Makkah, JuristicMethod.Shafii),
				"05:41", "07:01", "12:30", "15:37", "17:59", "17:59", "19:29");
		assertTimes("Europe/London", times(2024, 1, 15, 51.5074, -0.1278, "Europe/London",
				CalculationMethod.MWL, JuristicMethod.Shafii),
				"05:59", "08:01", "12:10", "14:01", "16:20", "16:20", "18:14");
		assertTimes("Asia/Karachi", times(2024, 3, 20, 24.8607, 67.0011, "Asia/Karachi",
				CalculationMethod.Karachi, JuristicMethod.Shafii),
				"05:20", "06:36", "12:39", "16:06", "18:43", "18:43", "19:59");
		assertTimes("Africa/Cairo", times(2024, 6, 1, 30.0444, 31.2357, "Africa/Cairo",
				CalculationMethod.Egypt, JuristicMethod.Shafii),
				"04:10", "05:54", "12:53", "16:29", "19:52", "19:52", "21:24");
		// Tehran's Maghrib is at 4.5 degrees, after sunset.
		assertTimes("Asia/Tehran", times(2024, 10, 10, 35.6892, 51.3890, "Asia/Tehran",
				CalculationMethod.Tehran, JuristicMethod.Shafii),
				"04:44", "06:07", "11:51", "15:06", "17:35", "17:53", "18:40");
	}

	@Test
	public void daylightSavingDateGivesLocalClockTime() {
		// New York on 1 July is on EDT (UTC-4); a city carries its zone and method ids.
		City city = new City();
		city.setLatitude(40.7128);
		city.setLongitude(-74.0060);
		city.setTimeZone("America/New_York");
		city.setCalculationMethod(CalculationMethod.ISNA.getId());
		city.setJuristicMethod(JuristicMethod.Shafii.getId());
		// The City constructor takes its zone and its calculation and juristic ids from the city,
		// and the July date puts New York on UTC-4.
		assertTimes("America/New_York", new PrayTime(new GregorianCalendar(2024, Calendar.JULY, 1), city)
				.getPrayerTimes(), "03:50", "05:29", "13:00", "17:01", "20:31", "20:31", "22:10");
	}

	@Test
	public void hanafiAsrIsLaterAndAdjustmentsMoveTimes() {
		List<Date> hanafi = times(2024, 3, 20, 24.8607, 67.0011, "Asia/Karachi",
				CalculationMethod.Karachi, JuristicMethod.Hanafi);
		// Only Asr differs from the Shafii run above: 17:02 against 16:06.
		assertTimes("Asia/Karachi", hanafi, "05:20", "06:36", "12:39", "17:02", "18:43", "18:43", "19:59");

		// Month 2 is March in GregorianCalendar, the same day as the Hanafi run.
		PrayTime pt = new PrayTime(new GregorianCalendar(2024, 2, 20), 24.8607, 67.0011,
				TimeZone.getTimeZone("Asia/Karachi"), CalculationMethod.Karachi, JuristicMethod.Shafii);
		Date asr = pt.getAsr();
		assertTrue(hanafi.get(3).after(asr));
		Date fajr = pt.getFajr(), isha = pt.getIsha();
		// The array holds minutes per time in fajr-to-isha order: +5 moves Fajr later, -3 moves
		// Isha earlier, and the zeros leave Asr unchanged.
		pt.setAdjustTimes(new int[] { 5, 0, 0, 0, 0, 0, -3 });
		assertEquals(fajr.getTime() + 5 * 60000L, pt.getFajr().getTime());
		assertEquals(isha.getTime() - 3 * 60000L, pt.getIsha().getTime());
		assertEquals(asr, pt.getAsr());
	}

	/** A Hijri calendar kind standing for 1 July 2024. */
	private static class HijriDay extends GregorianCalendar implements Hijri {
		/**
		 * Only this method supplies the date. The object's own fields hold the current time, so
		 * equal results show that PrayTime read the converted day.
		 */
		public Calendar toGregorianCalendar() {
			return new GregorianCalendar(2024, Calendar.JULY, 1);
		}
	}

	@Test
	public void hijriCalendarIsReadThroughItsGregorianDay() {
		List<Date> direct = times(2024, 7, 1, 21.4225, 39.8262, "Asia/Riyadh",
				CalculationMethod.Makkah, JuristicMethod.Shafii);
		assertEquals(direct, new PrayTime(new HijriDay(), 21.4225, 39.8262,
				TimeZone.getTimeZone("Asia/Riyadh"), CalculationMethod.Makkah,
				JuristicMethod.Shafii).getPrayerTimes());
	}

	@Test
	public void aNorthAmericanZoneTakesTheIsnaMethod() {
		// byTimeZone returns ids, with the chosen calculation method first.
		assertEquals(CalculationMethod.ISNA.getId(), PrayMethod.byTimeZone("America/New_York")[0]);
	}

	@Test
	public void highLatitudesGiveOrderedTimesWithoutGaps() {
		// London in June (18 degrees never reached), Tromso in polar day and polar night.
		double[][] places = { { 51.5074, -0.1278, 6 }, { 69.6492, 18.9553, 6 }, { 69.6492, 18.9553, 12 } };
		for (double[] p : places) {
			// Every case uses the Europe/Oslo zone. p[2] is the month, so each case is the 21st of
			// June or December.
			List<Date> t = times(2024, (int) p[2], 21, p[0], p[1], "Europe/Oslo",
					CalculationMethod.MWL, JuristicMethod.Hanafi);
			for (int i = 1; i < 7; i++) {
				// Equal neighbours are allowed, but no time may come before the one listed ahead
				// of it.
				assertFalse(t.get(i).before(t.get(i - 1)));
			}
			// Fajr to Isha must span less than a day, even when the sun never rises or never sets.
			assertTrue(t.get(6).getTime() - t.get(0).getTime() < 24 * 3600000L);
		}
	}
}
