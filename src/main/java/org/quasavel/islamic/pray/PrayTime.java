/*
 * Turns a Gregorian date, coordinates, time zone and the two method enums into the seven daily
 * times. getPrayerTimes takes the zone offset at local noon, asks compute for local clock hours
 * and turns each hour into a UTC Date. compute refines each time over two passes with sunTime,
 * asrTime and hourAngle, all fed by sunPosition at julianDay plus the hour, and twilightLimits
 * supplies times the angles alone cannot give. Only the adjustment minutes change after
 * construction, and each getter recomputes all seven times.
 */
package org.quasavel.islamic.pray;

import org.quasavel.allahakbar.model.City;
import org.quasavel.islamic.hijri.Hijri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Prayer times for one day at one place, from the sun's position. The seven times, in this
 * order, are fajr, sunrise, dhuhr, asr, sunset, maghrib and isha.
 */
public class PrayTime {
	/** Altitude of the sun's upper limb at sunrise and sunset, with refraction. */
	private static final double HORIZON = 0.833;
	/** Highest latitude used when the sun does not rise or set at the real one. */
	private static final double MAX_LATITUDE = 65;

	private final int year;
	/** 1 to 12. */
	private final int month;
	private final int day;
	private final double latitude;
	private final double longitude;
	private final TimeZone timeZone;
	private final CalculationMethod method;
	private final JuristicMethod juristic;
	private final int[] adjustTimes = new int[7];

	/**
	 * Uses the city's place, its time zone (with daylight saving) and its method ids.
	 */
	public PrayTime(Calendar calendar, City city) {
		this(calendar, city.getLatitude(), city.getLongitude(), TimeZone
				.getTimeZone(city.getTimeZone()), CalculationMethod.get(city
				.getCalculationMethod()), JuristicMethod.get(city
				.getJuristicMethod()));
	}

	/**
	 * Only the date of the calendar is used; a Hijri calendar is converted to its Gregorian day.
	 */
	public PrayTime(Calendar calendar, double latitude, double longitude,
			TimeZone timeZone, CalculationMethod method, JuristicMethod juristic) {
		// The date fields are read in the calendar's own time zone, not in timeZone, so near
		// midnight the day taken can differ from the one the city's clock shows.
		Calendar date = calendar instanceof Hijri ? ((Hijri) calendar)
				.toGregorianCalendar() : calendar;
		this.year = date.get(Calendar.YEAR);
		this.month = date.get(Calendar.MONTH) + 1;
		this.day = date.get(Calendar.DAY_OF_MONTH);
		this.latitude = latitude;
		this.longitude = longitude;
		this.timeZone = timeZone;
		this.method = method;
		this.juristic = juristic;
	}

	/**
	 * Minutes added to each of the seven times, in getPrayerTimes order.
	 */
	public void setAdjustTimes(int[] adjustTimes) {
		for (int i = 0; i < this.adjustTimes.length; i++) {
			// A null or short array leaves the remaining times at 0 minutes; extra entries are
			// ignored, and the values are copied in rather than the array being kept.
			this.adjustTimes[i] = adjustTimes != null && i < adjustTimes.length ? adjustTimes[i] : 0;
		}
	}

	/**
	 * Fajr, sunrise, dhuhr, asr, sunset, maghrib, isha, each rounded to the minute.
	 */
	public List<Date> getPrayerTimes() {
		GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// clear drops the current time of day, so the set date lands exactly on 00:00 UTC;
		// utcMidnight is the base that every local hour is added to.
		utc.clear();
		utc.set(year, month - 1, day);
		long utcMidnight = utc.getTimeInMillis();
		// Offset in force at local noon, so a daylight saving day uses its summer clock.
		long offsetMs = timeZone.getOffset(utcMidnight + 12 * 3600000L
				- timeZone.getRawOffset());

		double[] hours = compute(latitude, offsetMs / 3600000.0);
		if (Double.isNaN(hours[1]) || Double.isNaN(hours[4])) {
			// Polar day or night: take the nearest latitude where the sun rises and sets.
			hours = compute(Math.signum(latitude) * MAX_LATITUDE, offsetMs / 3600000.0);
		}

		List<Date> times = new ArrayList<Date>(7);
		for (int i = 0; i < hours.length; i++) {
			// Rounds to the nearest minute before adding the adjustment. For example, dhuhr at
			// 12.345 h is 741 minutes, and in a +3 zone the Date is utcMidnight + 741 min − 180
			// min, 09:21 UTC.
			long minutes = Math.round(hours[i] * 60) + adjustTimes[i];
			times.add(new Date(utcMidnight + minutes * 60000L - offsetMs));
		}
		return times;
	}

	public Date getFajr() {
		return getPrayerTimes().get(0);
	}

	public Date getDhuhr() {
		return getPrayerTimes().get(2);
	}

	public Date getAsr() {
		return getPrayerTimes().get(3);
	}

	public Date getMaghrib() {
		return getPrayerTimes().get(5);
	}

	public Date getIsha() {
		return getPrayerTimes().get(6);
	}

	/**
	 * Local clock hours of the seven times. Each is found twice, the second time with the sun's
	 * position at the first result. Sunrise and sunset may be NaN; the others never are.
	 */
	private double[] compute(double lat, double offset) {
		double jd0 = julianDay(year, month, day);
		// Mean solar noon in local hours, moved into the local day.
		double noon = 12 + offset - longitude / 15;
		// Wraps noon to within 12 hours of 12 when the zone and the longitude disagree by many
		// hours. For example, Makkah at +3 and 39.83 E gives 12 + 3 − 2.655 = 12.345, which is
		// kept, while 36.3 would become 12.3.
		noon -= 24 * Math.round((noon - 12) / 24);

		// These are first guesses, in hours around noon, for where the sun is looked up on the
		// first pass; the second pass uses the first pass's results instead.
		double[] t = { noon - 7, noon - 6, noon, noon + 3, noon + 6, noon + 6, noon + 7.5 };
		for (int pass = 0; pass < 2; pass++) {
			double[] n = new double[7];
			n[0] = sunTime(jd0, offset, noon, lat, t[0], -method.fajrAngle, -1);
			n[1] = sunTime(jd0, offset, noon, lat, t[1], -HORIZON, -1);
			n[2] = noon - sunPosition(jd0 + (t[2] - offset) / 24)[1];
			n[3] = asrTime(jd0, offset, noon, lat, t[3]);
			n[4] = sunTime(jd0, offset, noon, lat, t[4], -HORIZON, 1);
			n[5] = method.maghribAngle > 0 ? sunTime(jd0, offset, noon, lat,
					t[5], -method.maghribAngle, 1) : n[4];
			n[6] = method.ishaMinutes > 0 ? Double.NaN : sunTime(jd0, offset,
					noon, lat, t[6], -method.ishaAngle, 1);
			// Without sunrise or sunset the night length is unknown, so twilightLimits is skipped
			// and getPrayerTimes retries at 65 degrees.
			if (Double.isNaN(n[1]) || Double.isNaN(n[4]))
				return n;
			twilightLimits(n);
			t = n;
		}
		return t;
	}

	/**
	 * Keeps fajr, maghrib and isha within their angle's share of the night (angle / 60), which
	 * also gives them a time where the sun never sinks that far.
	 */
	private void twilightLimits(double[] n) {
		// Night is the part of the 24 hours outside sunrise to sunset. For example, sunrise 6.0
		// and sunset 18.5 give 11.5 h, so an 18 degree Fajr may lie at most 3.45 h before sunrise.
		double night = 24 - (n[4] - n[1]);
		double portion = method.fajrAngle / 60 * night;
		if (Double.isNaN(n[0]) || n[1] - n[0] > portion)
			n[0] = n[1] - portion;
		if (method.maghribAngle > 0) {
			portion = method.maghribAngle / 60 * night;
			if (Double.isNaN(n[5]) || n[5] - n[4] > portion)
				n[5] = n[4] + portion;
		}
		if (method.ishaMinutes > 0) {
			// A fixed interval always wins over ishaAngle. Makkah's 90 minutes add 1.5 h to
			// Maghrib, which for that method is sunset.
			n[6] = n[5] + method.ishaMinutes / 60.0;
		} else {
			portion = method.ishaAngle / 60 * night;
			if (Double.isNaN(n[6]) || n[6] - n[4] > portion)
				n[6] = n[4] + portion;
		}
		if (Double.isNaN(n[3]))
			n[3] = (n[2] + n[4]) / 2;
	}

	/**
	 * Local hour when the sun is at the given altitude, before noon (side -1) or after it (1);
	 * NaN if it never gets there. The sun is taken at local hour guess.
	 */
	private static double sunTime(double jd0, double offset, double noon,
			double lat, double guess, double altitude, int side) {
		double[] sun = sunPosition(jd0 + (guess - offset) / 24);
		return noon - sun[1] + side * hourAngle(lat, sun[0], altitude);
	}

	/**
	 * Local hour of Asr: an object's shadow is its length times the shadow factor plus its noon
	 * shadow.
	 */
	private double asrTime(double jd0, double offset, double noon, double lat,
			double guess) {
		double[] sun = sunPosition(jd0 + (guess - offset) / 24);
		// The sun's zenith distance at noon. For example, latitude 21.42 with declination 0 gives
		// 21.42 deg and tan 0.392; with factor 1 the Asr altitude is atan(1 / 1.392) ≈ 35.7 deg.
		double noonZenith = Math.toRadians(Math.abs(lat - sun[0]));
		double altitude = Math.toDegrees(Math.atan(1 / (juristic.shadowFactor + Math
				.tan(noonZenith))));
		return noon - sun[1] + hourAngle(lat, sun[0], altitude);
	}

	/**
	 * Hours between noon and the sun reaching altitude (degrees); NaN if it never does.
	 */
	private static double hourAngle(double lat, double declination, double altitude) {
		double phi = Math.toRadians(lat);
		double delta = Math.toRadians(declination);
		// Relates altitude, latitude and declination. For example, at latitude 0 and declination
		// 0, altitude −0.833 gives cosH −0.0145, which is 90.83 deg, or 6.06 h.
		double cosH = (Math.sin(Math.toRadians(altitude)) - Math.sin(phi)
				* Math.sin(delta))
				/ (Math.cos(phi) * Math.cos(delta));
		// Outside −1 to 1 the sun stays above or below that altitude all day, as in polar day or
		// night.
		if (cosH < -1 || cosH > 1)
			return Double.NaN;
		return Math.toDegrees(Math.acos(cosH)) / 15;
	}

	/**
	 * {declination in degrees, equation of time in hours} at the Julian day, from the sun's mean
	 * anomaly and mean longitude (accurate to well under a minute for this century).
	 */
	private static double[] sunPosition(double jd) {
		// d counts days since the J2000 epoch; g is the mean anomaly, q the mean longitude, l the
		// ecliptic longitude and e the obliquity, all in degrees before conversion.
		double d = jd - 2451545.0;
		double g = Math.toRadians(357.529 + 0.98560028 * d);
		double q = 280.459 + 0.98564736 * d;
		double l = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
		double e = Math.toRadians(23.439 - 0.00000036 * d);

		double declination = Math.toDegrees(Math.asin(Math.sin(e) * Math.sin(l)));
		double rightAscension = Math.toDegrees(Math.atan2(Math.cos(e)
				* Math.sin(l), Math.cos(l))) / 15;
		double eqt = q / 15 - rightAscension;
		// Wraps the equation of time into −12 to 12 hours, since q / 15 and the right ascension
		// can differ by whole turns.
		eqt -= 24 * Math.floor(eqt / 24 + 0.5);
		return new double[] { declination, eqt };
	}

	/**
	 * Julian day at 0h UT of a Gregorian date.
	 */
	private static double julianDay(int year, int month, int day) {
		if (month <= 2) {
			year -= 1;
			month += 12;
		}
		int a = year / 100;
		int b = 2 - a + a / 4;
		// For example, 1 January 2000 becomes year 1999, month 13, with a 19 and b −13, giving
		// 2452653 + 428 + 1 − 13 − 1524.5 = 2451544.5.
		return Math.floor(365.25 * (year + 4716))
				+ Math.floor(30.6001 * (month + 1)) + day + b - 1524.5;
	}
}
