/*
 * Lets the user pick a point on a map and returns its coordinates, locality name and time zone to
 * the calling activity as a result intent. The first tap drops a marker, stops further taps, shows
 * a touch-blocking overlay and starts two background tasks: one reverse geocodes the point, the
 * other queries the GeoNames time zone endpoint. Both tasks write extras into the shared
 * returnIntent and use the shared firstTaskDone flag. The task that finds the flag already set
 * posts a message to ResultHandler, which sets RESULT_OK and finishes. Cancel or Up cancels the
 * tasks and returns RESULT_CANCELED.
 */
package org.quasavel.allahakbar.android.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.iabdullah.allahakbarlite.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.quasavel.allahakbar.android.app.ActivityHelper;
import org.quasavel.allahakbar.android.json.JSONParser;

public class MapActivity extends SherlockFragmentActivity {

	private ReverseGeocodingTask geocodingTask;
	private TimeZoneTask timeZoneTask;
	private GoogleMap mMap;
	private ResultHandler mHandler;
	private Intent returnIntent = new Intent();
	private View progressBar;
	/**
	 * Stays false until one of the two tasks ends; the task that then finds it true sends the
	 * result message.
	 */
	private boolean firstTaskDone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityHelper.setTheme(this);
		ActivityHelper.Localize(this);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.fragment_map);
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		progressBar = findViewById(R.id.layout_overlay);
		// Returning true consumes every touch, so while the overlay is visible the map beneath it
		// gets no input.
		progressBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mHandler = new ResultHandler();
		mMap = mapFragment.getMap();
		// When getMap returns null, no click listener is set and the map accepts no pick.
		if (mMap != null) {
			mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

				@Override
				public void onMapClick(LatLng point) {
					// collect the picked location's information and return it to the caller
					returnIntent.putExtra("city_latitude", point.latitude);
					returnIntent.putExtra("city_longitude", point.longitude);
					mMap.addMarker(new MarkerOptions().position(point));
					geocodingTask = new ReverseGeocodingTask(getApplicationContext(), mHandler);
					geocodingTask.execute(point.latitude, point.longitude);
					timeZoneTask = new TimeZoneTask(mHandler);
					timeZoneTask.execute(point.latitude, point.longitude);
					// Clearing the listener makes the first tap the only pick, so a second tap
					// cannot start another pair of tasks or overwrite the extras.
					mMap.setOnMapClickListener(null);
					progressBar.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_map, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_map_cancel:
			case android.R.id.home:
				// Both tasks stay null until a point is picked, hence the null checks before
				// cancelling.
				if (geocodingTask != null && !geocodingTask.isCancelled()) {
					geocodingTask.cancel(true);
				}
				if (timeZoneTask != null && !timeZoneTask.isCancelled()) {
					timeZoneTask.cancel(true);
				}
				setResult(RESULT_CANCELED, null);
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reverse geocodes the tapped point with the platform Geocoder and stores the first address's
	 * locality as city_name.
	 */
	private class ReverseGeocodingTask extends AsyncTask<Double, Void, Void> {

		Context mContext;
		Handler mHandler;

		public ReverseGeocodingTask(Context context, Handler handler) {
			super();
			mContext = context;
			mHandler = handler;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		// Finding address using reverse geocoding
		@Override
		protected Void doInBackground(Double... params) {
			Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
			Double latitude = params[0];
			Double longitude = params[1];
			List<Address> addresses = null;
			try {
				/*
				 * Request at most 1 address; if reverse geocoding succeeds, only one address is returned
				 */
				addresses = geocoder.getFromLocation(latitude, longitude, 1);
			} catch (IOException e) {
				e.printStackTrace();
				// An I/O failure still counts as this task finishing, so the result is delivered,
				// only without city_name.
				if (!firstTaskDone) {
					firstTaskDone = true;
				} else {
					// the other task is already done, so deliver the result now
					Message.obtain(mHandler, 0, null).sendToTarget();
				}
				return null;
			}

			// An empty or null list means no address matched, and city_name is left out of the
			// intent.
			if (addresses != null && addresses.size() > 0) {
				returnIntent.putExtra("city_name", addresses.get(0).getLocality());
			}
			if (!firstTaskDone) {
				firstTaskDone = true;
			} else {
				Message.obtain(mHandler, 0, null).sendToTarget();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

	}

	/**
	 * Queries the GeoNames time zone service for the point, with lat and lng appended as query
	 * parameters (for example &lat=21.42&lng=39.82), and stores the reply's timezoneId as
	 * city_timezone.
	 */
	private class TimeZoneTask extends AsyncTask<Double, Void, Void> {

		Handler mHandler;

		public TimeZoneTask(Handler handler) {
			super();
			mHandler = handler;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		// Finding the time zone of the location
		@Override
		protected Void doInBackground(Double... params) {
			Double latitude = params[0];
			Double longitude = params[1];
			StringBuffer url = new StringBuffer("http://api.geonames.org/timezoneJSON?username=YOUR_GEONAMES_USERNAME"); //$NON-NLS-1$
			url.append("&lat=").append(latitude); //$NON-NLS-1$
			url.append("&lng=").append(longitude); //$NON-NLS-1$
			JSONObject locationInfo = new JSONParser().getJSONFromUrl(url.toString());

			// If the parser returns null or timezoneId is missing, the extra is omitted, but the
			// task still signals completion below.
			if (locationInfo != null) {
				try {
					returnIntent.putExtra("city_timezone", locationInfo.getString("timezoneId"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (!firstTaskDone) {
				firstTaskDone = true;
			} else {
				// the other task is already done, so deliver the result now
				Message.obtain(mHandler, 0, null).sendToTarget();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

	}

	/**
	 * Created on the UI thread in onCreate, so handleMessage runs there even though the tasks send
	 * from background threads; it returns whatever extras were collected.
	 */
	@SuppressLint("HandlerLeak")
	private class ResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			setResult(RESULT_OK, returnIntent);
			MapActivity.this.finish();
		}
	}

}
