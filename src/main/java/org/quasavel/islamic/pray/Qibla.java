/*
 * Computes the bearing from a latitude and longitude toward fixed Kaaba coordinates with the
 * spherical initial-bearing formula.
 */
package org.quasavel.islamic.pray;

public class Qibla {
	private static final double KAABA_LAT = 21.423333;
	private static final double KAABA_LONG = 39.823333;
	private static final double PI = 3.1415926535898;

	private static double DEG_TO_RAD(double degrees) {
		return (PI / 180.0 * degrees);
	}

	private static double RAD_TO_DEG(double radians) {
		return (radians / (PI / 180.0));
	}

	/**
	 * Bearing of the Kaaba in degrees clockwise from north, from atan2, so within -180 to 180.
	 */
	public static double NORTH(double latitude, double longitude) {
		// atan2 picks the quadrant from the signs of num and denom, so a point west of the Kaaba
		// gets a positive bearing.
		double num = Math.sin(DEG_TO_RAD(KAABA_LONG) - DEG_TO_RAD(longitude));
		double denom = Math.cos(DEG_TO_RAD(latitude))
				* Math.tan(DEG_TO_RAD(KAABA_LAT))
				- Math.sin(DEG_TO_RAD(latitude))
				* Math.cos(DEG_TO_RAD(longitude) - DEG_TO_RAD(KAABA_LONG));

		return NORTH(RAD_TO_DEG(Math.atan2(num, denom)));
	}

	/**
	 * Splits degrees into minutes and seconds and sums them back, giving the same value: -10.5
	 * floors to -11 plus 30/60.
	 */
	private static double NORTH(double decimal) {
		double floored = Math.floor(decimal);
		int degree = (int) floored;

		double tempmin = (decimal - floored) * 60.0;
		floored = Math.floor(tempmin);
		int minute = (int) floored;
		
		double second = (tempmin-floored)*60.0;
		return degree + (minute/60.0+second/3600.0);

	}

}
