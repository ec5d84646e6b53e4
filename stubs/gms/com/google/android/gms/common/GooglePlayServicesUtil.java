/*
 * Stand-in for Google Play services (not served here): the map stand-in is always there, so the
 * services always answer SUCCESS.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		// This is always SUCCESS, whatever the device has installed.
		return ConnectionResult.SUCCESS;
	}
}
