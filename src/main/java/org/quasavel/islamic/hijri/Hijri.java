/*
 * Hijri month and era constants, plus a conversion to a Gregorian calendar that implementing
 * classes supply.
 */
package org.quasavel.islamic.hijri;

import java.util.Calendar;
import java.util.GregorianCalendar;

/*
 *  Islamic/Hijri Calendar constants
 */


public interface Hijri {
	int MUHARRAM = 1;
	
	int SAFAR = 2;
	
	int RABI_I = 3;
	
	int RABI_II = 4;
	
	int JUMADA_I = 5;
	
	int JUMADA_II = 6;
	
	int RAJAB = 7;
	
	int SHAABAN = 8;
	
	int RAMADAN = 9;
	
	int SHAWWAL = 10;
	
	int DHU_AL_QIDAH = 11;
	
	int DHU_AL_HIJJAH = 12;
	
	/**
	 * The era values reuse the Gregorian BC and AD codes.
	 */
	int BH = GregorianCalendar.BC;
	
	int AH = GregorianCalendar.AD;
	
	public Calendar toGregorianCalendar();
}
