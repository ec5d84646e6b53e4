/*
 * Both lookups return null for any input, so no City is ever produced by name or by location.
 */
package org.quasavel.allahakbar.android.json;

import org.quasavel.allahakbar.model.City;

public class GoogleGeocode {

	public static City getByName(String name) {
		
		return null;
		
	}
	
	public static City getByLocation(double latitude, double longitude) {
		
		return null;
	}
}
