/*
 * Stand-in for Google Play services (not served here): only the member the app calls.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
