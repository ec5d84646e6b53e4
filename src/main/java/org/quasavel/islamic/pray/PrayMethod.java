/*
 * Maps a time-zone id to two ids, a prayer-time calculation method and a juristic method.
 * byTimeZone checks the id against fixed zone lists and prefixes in a set order and returns on the
 * first match. Every non-blank id gets the Shafii juristic id, and an id that matches no rule gets
 * the MWL calculation id.
 */
package org.quasavel.islamic.pray;

public class PrayMethod {
	private static String[] MAKKAH_METHOD = new String[] { "Asia/Riyadh",
			"Asia/Kuwait", "Asia/Bahrain", "Asia/Qatar", "Asia/Aden",
			"Asia/Dubai", "Asia/Muscat", "Asia/Amman" };
	private static String[] KARACHI_METHOD = new String[] { "Asia/Karachi",
			"Asia/Kabul", "Asia/Dacca", "Asia/Dhaka", "Indian/Mahe",
			"Indian/Mauritius", "Indian/Reunion", "Indian/Kerguelen",
			"Indian/Maldives", "Asia/Calcutta", "Indian/Chagos",
			"Indian/Cocos", "Indian/Christmas" };
	private static String[] EYGPT_METHOD = new String[] { "Asia/Damascus",
			"Asia/Beirut", "Asia/Kuala_Lumpur", "Asia/Kuching" };
	private static String[] MWL_METHOD = new String[] { "Asia/Gaza",
			"Asia/Jerusalem", "Asia/Tel_Aviv", "Asia/Nicosia", "Asia/Istanbul" };

	/**
	 * Returns a new two-int array, with the calculation method id at index 0 and the juristic
	 * method id at index 1; for example, "Asia/Dubai" gives the Makkah and Shafii ids.
	 */
	public static int[] byTimeZone(String timezone) {
		// Both slots stay -1 only when the id is null or blank.
		int[] out = { -1, -1 };

		if (timezone == null || timezone.trim().length() == 0)
			return out;

		// Makkah method
		for (int i = 0; i < MAKKAH_METHOD.length; i++) {
			if (timezone.equalsIgnoreCase(MAKKAH_METHOD[i])) {
				out[0] = CalculationMethod.Makkah.getId();
				out[1] = JuristicMethod.Shafii.getId();
				return out;
			}
		}

		// Karachi method
		for (int i = 0; i < KARACHI_METHOD.length; i++) {
			if (timezone.equalsIgnoreCase(KARACHI_METHOD[i])) {
				out[0] = CalculationMethod.Karachi.getId();
				out[1] = JuristicMethod.Shafii.getId();
				return out;
			}
		}

		// Eygpt calculation method
		if (timezone.startsWith("Africa")) {
			out[0] = CalculationMethod.Egypt.getId();
			out[1] = JuristicMethod.Shafii.getId();
			return out;
		}

		for (int i = 0; i < EYGPT_METHOD.length; i++) {
			if (timezone.equalsIgnoreCase(EYGPT_METHOD[i])) {
				out[0]=CalculationMethod.Egypt.getId();
		         out[1]=JuristicMethod.Shafii.getId();
				return out;
			}
		}
		
		// Iran calculation method
		if (timezone.equalsIgnoreCase("Asia/Tehran")) {
			out[0]=CalculationMethod.Tehran.getId();
	        out[1]=JuristicMethod.Shafii.getId();
			return out;
		}
		
		// America calculation method: the America/ zones and the older Canada/ ones
		if (timezone.startsWith("America") || timezone.startsWith("Canada")){
			 out[0]=CalculationMethod.ISNA.getId();
		     out[1]=JuristicMethod.Shafii.getId();
		     return out;
		}
		
		// Europe calculation method
		if (timezone.startsWith("Europe")){
			 out[0]=CalculationMethod.MWL.getId();
		     out[1]=JuristicMethod.Shafii.getId();
		     return out;	
		}
		
		for (int i = 0; i < MWL_METHOD.length; i++) {
			if (timezone.equalsIgnoreCase(MWL_METHOD[i])){
				out[0]=CalculationMethod.MWL.getId();
		         out[1]=JuristicMethod.Shafii.getId();
				return out;
			}
		}
		
		// Fallback for zones that no rule names, such as Asia/Tokyo.
		out[0]=CalculationMethod.MWL.getId();
        out[1]=JuristicMethod.Shafii.getId();
		
		return out;
	}
}
