/*
 * Turns one location fix into a City holding coordinates, a locality name and a time zone id, then
 * hands it to CityGPSListener.OnGPSDone. onResume checks that GPS is enabled; if it is not, it
 * shows a dialog whose callback reports null. If it is, it feeds the last known location and
 * subscribes to updates. The first fix starts two background tasks, a Geocoder reverse lookup and
 * a GeoNames time zone query, and both write into the shared mCity. The firstTaskDone flag lets
 * whichever task finishes second post to ResultHandler, which delivers mCity on the main thread.
 * onPause stops updates, cancels both tasks and resets the state so the next resume starts a fresh
 * lookup.
 */
package org.quasavel.allahakbar.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.iabdullah.allahakbarlite.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.quasavel.allahakbar.android.app.ActivityHelper;
import org.quasavel.allahakbar.android.json.JSONParser;
import org.quasavel.allahakbar.model.City;

public class CityGPSFragment extends SherlockFragment implements
		LocationListener {
	private String provider;
	private LocationManager locationManager;
	private ReverseGeocodingTask geocodingTask;
	private TimeZoneTask timeZoneTask;
	/**
	 * Receives null when the user cancels or GPS is off, and the filled mCity on success.
	 */
	private CityGPSListener mListener;
	/**
	 * Written from both tasks' background threads: the first task to finish sets it, and the
	 * second sees true and posts the result message.
	 */
	private boolean firstTaskDone = false;
	/**
	 * A single City is filled piece by piece: coordinates on the main thread, then the name and
	 * time zone from the two tasks.
	 */
	private City mCity = new City();
	/**
	 * Created in onCreate on the main thread, so messages posted from the task threads are handled
	 * on the main thread.
	 */
	private ResultHandler mHandler;

	public interface CityGPSListener {
		void OnGPSDone(City city);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new ResultHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_gps, container, false);
		// The cancel button is optional in the layout; when it exists, pressing it reports a null
		// city.
		if(view.findViewById(R.id.button_gps_cancel) != null)
        view.findViewById(R.id.button_gps_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnGPSDone(null);
			}
		});
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		locationManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		if (!locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// With GPS off, nothing is requested; the dialog's handler reports null to the
			// listener when it receives a message.
			ActivityHelper.GPSDisabledDialog(getActivity(),
					new Handler() {
						@Override
						public void handleMessage(Message msg) {
							mListener.OnGPSDone(null);
						}
					});
		} else {
			Criteria criteria = new Criteria();
			// With empty criteria and enabledOnly false, the chosen provider is not filtered to
			// enabled ones.
			provider = locationManager.getBestProvider(criteria, false);
			Location location = locationManager
					.getLastKnownLocation(provider);
			// A cached fix starts the lookups right away instead of waiting for a new update.
			if (location != null) {
				onLocationChanged(location);
			}
			// Updates may arrive every 400 ms or every 1 metre, but onLocationChanged acts only on
			// the first fix of a run.
			locationManager.requestLocationUpdates(provider, 400, 1, this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelled tasks check isCancelled before signalling, so a lookup still running when the
		// screen pauses never delivers a result.
		locationManager.removeUpdates(this);
		if (geocodingTask != null && !geocodingTask.isCancelled())
			geocodingTask.cancel(true);
		if (timeZoneTask != null && !timeZoneTask.isCancelled())
			timeZoneTask.cancel(true);
		// The cancelled lookups start again from the next fix after onResume.
		geocodingTask = null;
		firstTaskDone = false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A listener already set through setCityGPSListener is kept; otherwise the activity
			// must implement CityGPSListener or a ClassCastException is thrown.
			if (mListener == null)
				mListener = (CityGPSListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement LocationListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cancelling again here stops any task still running from posting a result after the
		// fragment leaves its activity.
		if (geocodingTask != null && !geocodingTask.isCancelled())
			geocodingTask.cancel(true);
		if (timeZoneTask != null && !timeZoneTask.isCancelled())
			timeZoneTask.cancel(true);
	}

	public void setCityGPSListener(CityGPSListener listener) {
		this.mListener = listener;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only the first fix starts the tasks. geocodingTask is reset only by onPause, so later
		// fixes are ignored until the screen comes back.
		if (geocodingTask == null) {
			// Coordinates are stored before the tasks start, so the delivered city always has
			// them, even when both lookups fail.
			mCity.setLatitude(location.getLatitude());
			mCity.setLongitude(location.getLongitude());
			geocodingTask = new ReverseGeocodingTask(getActivity(), mHandler);
			geocodingTask.execute(location.getLatitude(),
					location.getLongitude());
			timeZoneTask = new TimeZoneTask(mHandler);
			timeZoneTask.execute(location.getLatitude(),
					location.getLongitude());
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@SuppressLint("HandlerLeak")
	private class ResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			mListener.OnGPSDone(mCity);
		}
	};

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

		@Override
		protected Void doInBackground(Double... params) {
			// The default locale makes the returned locality name follow the device language.
			Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
			Double latitude = params[0];
			Double longitude = params[1];

			List<Address> addresses = null;

			try {
				// getFromLocation can block on network I/O, which is why it runs in
				// doInBackground.
				addresses = geocoder.getFromLocation(latitude, longitude,
						// Get just a single address.
						1);
			} catch (IOException e) {
				e.printStackTrace();
				// A geocoder IOException still counts as done, so the city is delivered without a
				// name. A lookup cancelled by onPause counts for nothing.
				if (isCancelled())
					return null;
				if (!firstTaskDone) {
					firstTaskDone = true;
					return null;
				} else {
					Message.obtain(mHandler, 0, null).sendToTarget();
					return null;
				}
			}
			// Only set the city name when an address was found.
			if (addresses != null && addresses.size() > 0) {
				mCity.setName(addresses.get(0).getLocality());
			}

			if (isCancelled())
				return null;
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

		@Override
		protected Void doInBackground(Double... params) {
			Double latitude = params[0];
			Double longitude = params[1];
			// The coordinates are appended as query parameters: latitude 21.42 and longitude 39.83
			// give "&lat=21.42&lng=39.83".
			StringBuffer url = new StringBuffer(
					"http://api.geonames.org/timezoneJSON?username=YOUR_GEONAMES_USERNAME");
			url.append("&lat=").append(latitude);
			url.append("&lng=").append(longitude);
			JSONParser jParser = new JSONParser();
			JSONObject locationInfo = jParser.getJSONFromUrl(url.toString());
			// A null response or a missing timezoneId leaves the time zone unset, but the task
			// still counts as done below.
			if (locationInfo != null) {
				try {
					mCity.setTimeZone(locationInfo.getString("timezoneId"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// As in the geocoding task, only an uncancelled task may set the flag or post the
			// result.
			if (isCancelled())
				return null;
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
}
