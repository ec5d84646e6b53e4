/*
 * Stand-in for the Maps API (not served here): a plain view of the whole world in an
 * equirectangular projection, where a tap reports the LatLng of that point to the map's click
 * listener.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	public GoogleMap getMap() {
		// This is never null here, unlike the Maps API, where getMap() can return null until the
		// map is ready.
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity());
		// This is a plain coloured view with no tiles, panning or zoom, unlike the Maps API.
		view.setBackgroundColor(Color.rgb(170, 211, 223));
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP && v.getWidth() > 0 && v.getHeight() > 0) {
					double latitude = 90 - 180.0 * event.getY() / v.getHeight();
					double longitude = 360.0 * event.getX() / v.getWidth() - 180;
					map.click(new LatLng(latitude, longitude));
				}
				return true;
			}
		});
		return view;
	}
}
