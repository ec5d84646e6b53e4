/*
 * Maps the stored Asr setting to the shadow factor that PrayTime's asrTime adds to the noon
 * shadow, and get turns an id back into a constant.
 */
package org.quasavel.islamic.pray;

/**
 * Asr convention. Ids match the juristic_method_values resource array.
 */
public enum JuristicMethod {
	/** Shafii, Maliki, Hanbali: shadow equals object length plus noon shadow. */
	Shafii(0, 1),
	/** Hanafi: shadow twice the object length plus noon shadow. */
	Hanafi(1, 2);

	private final int id;
	/** Asr shadow factor. */
	final int shadowFactor;

	JuristicMethod(int id, int shadowFactor) {
		this.id = id;
		this.shadowFactor = shadowFactor;
	}

	public int getId() {
		return id;
	}

	/**
	 * The method with this id; an unknown id (such as -1, unset) gives Shafii.
	 */
	public static JuristicMethod get(int id) {
		// Ids 0 and 1 are the only known ones; anything else, including negatives, ends at Shafii.
		for (JuristicMethod m : values()) {
			if (m.id == id)
				return m;
		}
		return Shafii;
	}
}
