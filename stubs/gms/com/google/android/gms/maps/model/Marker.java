/*
 * Stand-in for the Maps API (not served here): a marker placed on the map.
 */
package com.google.android.gms.maps.model;

public class Marker {
}
