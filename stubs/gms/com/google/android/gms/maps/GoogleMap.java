/*
 * Stand-in for the Maps API (not served here): it keeps the click listener that
 * SupportMapFragment's plain view reports to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private OnMapClickListener listener;

	public void setOnMapClickListener(OnMapClickListener listener) {
		this.listener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		// The options are ignored and nothing is drawn on the view, unlike the Maps API.
		return new Marker();
	}

	void click(LatLng point) {
		if (listener != null) {
			listener.onMapClick(point);
		}
	}
}
