/*
 * Each constant fixes the sun's depression angles for Fajr, Isha and optionally Maghrib, or a
 * fixed Isha interval instead of the Isha angle. PrayTime reads these straight from the
 * package-private fields. get turns a stored id back into a constant and falls back to MWL for any
 * id it does not find.
 */
package org.quasavel.islamic.pray;

/**
 * Twilight conventions for Fajr, Maghrib and Isha. Ids start at 1 and match the
 * calculation_method_values resource array.
 */
public enum CalculationMethod {
	/** Umm al-Qura, Makkah: Fajr 18.5 deg, Isha 90 min after Maghrib. */
	Makkah(1, 18.5, 0, 0, 90),
	/** University of Islamic Sciences, Karachi: Fajr 18 deg, Isha 18 deg. */
	Karachi(2, 18, 18, 0, 0),
	/** Egyptian General Authority of Survey: Fajr 19.5 deg, Isha 17.5 deg. */
	Egypt(3, 19.5, 17.5, 0, 0),
	/** Institute of Geophysics, University of Tehran: Fajr 17.7, Maghrib 4.5, Isha 14 deg. */
	Tehran(4, 17.7, 14, 4.5, 0),
	/** Islamic Society of North America: Fajr 15 deg, Isha 15 deg. */
	ISNA(5, 15, 15, 0, 0),
	/** Muslim World League: Fajr 18 deg, Isha 17 deg. */
	MWL(6, 18, 17, 0, 0);

	private final int id;
	/**
	 * Fajr depression angle in degrees. PrayTime negates it into an altitude, and twilightLimits
	 * also uses angle / 60 of the night as the farthest Fajr may lie before sunrise.
	 */
	final double fajrAngle;
	/** Isha depression angle, used when ishaMinutes is 0. */
	final double ishaAngle;
	/** Maghrib depression angle; 0 means Maghrib is sunset. */
	final double maghribAngle;
	/** Isha as a fixed interval after Maghrib, or 0 to use ishaAngle. */
	final int ishaMinutes;

	CalculationMethod(int id, double fajrAngle, double ishaAngle,
			double maghribAngle, int ishaMinutes) {
		this.id = id;
		this.fajrAngle = fajrAngle;
		this.ishaAngle = ishaAngle;
		this.maghribAngle = maghribAngle;
		this.ishaMinutes = ishaMinutes;
	}

	public int getId() {
		return id;
	}

	/**
	 * The method with this id; an unknown id (such as -1, unset) gives MWL, the same default
	 * PrayMethod falls back to.
	 */
	public static CalculationMethod get(int id) {
		// This is a linear search over the six constants; the ids are unique, so the first match
		// is the only one.
		for (CalculationMethod m : values()) {
			if (m.id == id)
				return m;
		}
		return MWL;
	}
}
