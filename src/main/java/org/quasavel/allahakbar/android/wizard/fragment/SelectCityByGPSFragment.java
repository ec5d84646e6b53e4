/*
 * Fills a wizard page's city form from the device's position. On resume it checks that GPS is on;
 * if it is off, a dialog is shown whose reply sends the wizard back. With GPS on, the first fix is
 * stored in the fragment arguments and starts two background tasks: one finds a city name by
 * reverse geocoding, the other fetches a time-zone id over HTTP. Both tasks write into the same
 * arguments bundle and share the firstTaskDone flag, so the later one to signal posts to
 * ResultHandler. ResultHandler copies the arguments into the form, picks prayer methods from the
 * time zone and reports the page ready. On detach the edited form is saved back into the
 * arguments.
 */
package org.quasavel.allahakbar.android.wizard.fragment;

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
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.iabdullah.allahakbarlite.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.quasavel.allahakbar.android.app.ActivityHelper;
import org.quasavel.allahakbar.android.json.JSONParser;
import org.quasavel.islamic.pray.PrayMethod;

/**
 * Registers itself as the location listener, so fixes arrive through onLocationChanged while the
 * page is resumed.
 */
public class SelectCityByGPSFragment extends SherlockFragment implements LocationListener {

	private LocationManager locationManager;
	private String provider;
	private Spinner calculationMethod;
	private Spinner juristicMethod;
	private EditText cityName;
	private EditText cityLatitude;
	private EditText cityLongitude;
	private AutoCompleteTextView cityTimezone;

	/**
	 * Non-null once the first fix has started the lookups; onLocationChanged uses this to ignore
	 * every later fix.
	 */
	private ReverseGeocodingTask geocodingTask;
	private TimeZoneTask timeZoneTask;
	/**
	 * Created in onCreate on the main thread, so messages posted from the background tasks are
	 * handled on the UI thread.
	 */
	private ResultHandler mHandler;
	/**
	 * The US locale keeps '.' as the decimal separator, so the text shown in the coordinate fields
	 * can be read back by Double.parseDouble in onDetach.
	 */
	NumberFormat format = NumberFormat.getInstance(Locale.US);
	// Set by whichever of the two background tasks finishes first; the second one posts the result
	private boolean firstTaskDone = false;
	private FragmentListener mListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new ResultHandler();
		format.setGroupingUsed(false);
		// The pattern keeps at most six decimals with no grouping; for example, 21.4224779 is
		// shown as 21.422478.
		if(format instanceof DecimalFormat){
			((DecimalFormat)format).applyPattern("##.######");
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_wizard_city_by_gps, container, false);

		((TextView)rootView.findViewById(android.R.id.title)).setText(R.string.add_city_option_gps);

		cityName = (EditText)rootView.findViewById(R.id.city_input_name);
		cityLatitude = (EditText)rootView.findViewById(R.id.city_input_latitude);
		cityLongitude = (EditText)rootView.findViewById(R.id.city_input_longitude);
		cityTimezone = (AutoCompleteTextView)rootView.findViewById(R.id.city_input_timeZone);
		calculationMethod = (Spinner)rootView.findViewById(R.id.city_spinnre_calculationMethod);
		juristicMethod = (Spinner)rootView.findViewById(R.id.city_spinnre_juristicMethod);

		// mListener is already set here because onAttach runs before onCreateView.
		CityFormModel.init(
			this, mListener,
			cityName,
			cityLatitude,
			cityLongitude,
			cityTimezone,
			calculationMethod,
			juristicMethod
		);

		rootView.findViewById(R.id.city_reset_button).setVisibility(View.GONE);
		
		return rootView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof FragmentListener)) {
			throw new ClassCastException(activity.toString()
                    + " must implement FragmentListener");
		}
		mListener = (FragmentListener) activity;
		// Reports the page as not ready; ResultHandler reports true once the form has been filled.
		mListener.onSelect(this, getArguments() , false);
	}


	@Override
	public void onResume() {
		super.onResume();

		locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// The handler given to the dialog sends the wizard back when it receives a message.
			ActivityHelper.GPSDisabledDialog(getActivity(), new Handler(){

				@Override
				public void handleMessage(Message msg) {
					mListener.forceBack(SelectCityByGPSFragment.this);
				}

			});
		}else{
			// get the criteria you like, in this example by Criteria the best provider will be found, 
			// you can change it as you might need
			Criteria criteria = new Criteria();

			// provider is a String
			provider = locationManager.getBestProvider(criteria, false);

			// With enabledOnly false, getBestProvider may name a provider that is switched off.
			// Its cached fix, if any, is used at once so the form can fill without waiting. Later
			// fixes are requested at most every 400 ms or 1 m of movement.
			Location location = locationManager.getLastKnownLocation(provider);

			// in some cases, the GPS doesn't initialize with a previous location
			if(location != null){
				onLocationChanged(location);
			}

			// this updates the new location found.
			locationManager.requestLocationUpdates(provider, 400, 1, this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the updates started in onResume, so no fixes arrive while the page is paused.
		locationManager.removeUpdates(this);
	}

	@Override
	public void onDetach() {
		// Copies the typed values back into the arguments before the listener sees them. A blank
		// or unfinished latitude or longitude, such as a lone "-", leaves the value stored earlier.
		getArguments().putString("city_name", cityName.getText().toString());
		if(CityFormModel.isNumber(cityLatitude))
			getArguments().putDouble("city_latitude", Double.parseDouble(cityLatitude.getText().toString()));
		if(CityFormModel.isNumber(cityLongitude))
			getArguments().putDouble("city_longitude", Double.parseDouble(cityLongitude.getText().toString()));
		getArguments().putString("city_timezone",cityTimezone.getText().toString());
		getArguments().putInt("city_calc_method", calculationMethod.getSelectedItemPosition());
		getArguments().putInt("city_asr_method", juristicMethod.getSelectedItemPosition());

		mListener.onDetach(this, getArguments());
		
		super.onDetach();

		// Pending lookups are cancelled only after the form has been saved; cancel(true) also
		// interrupts a background call that is already running.
		if(geocodingTask != null && !geocodingTask.isCancelled()) geocodingTask.cancel(true);
		if(timeZoneTask != null && !timeZoneTask.isCancelled()) timeZoneTask.cancel(true);
		
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only the first fix starts the lookups. Its coordinates go into the arguments so
		// ResultHandler can show them once both tasks have signalled.
		if(geocodingTask==null){
			getArguments().putDouble("city_latitude", location.getLatitude());
			getArguments().putDouble("city_longitude", location.getLongitude());

			geocodingTask = new ReverseGeocodingTask(getActivity(), mHandler);
			geocodingTask.execute(location.getLatitude(),location.getLongitude());

			timeZoneTask = new TimeZoneTask(mHandler);
			timeZoneTask.execute(location.getLatitude(),location.getLongitude());
		}
	}

	/**
	 * Provider state changes are ignored here; only the check in onResume reacts to GPS being off.
	 */
	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}


	@SuppressLint("HandlerLeak")
	private class ResultHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			// Drops the result when the page is not on screen, leaving the form as it was.
			if (isDetached() || isRemoving() || isHidden() || !isVisible())
			{
				return;
			}
			if(getView()!=null)
			{
				getView().findViewById(R.id.wizard_overlay).setVisibility(View.GONE);
				getView().findViewById(R.id.wizard_form).setVisibility(View.VISIBLE);
			}
			cityName.setText(getArguments().getString("city_name"));
			cityLatitude.setText(format.format(getArguments().getDouble("city_latitude")));
			cityLongitude.setText(format.format(getArguments().getDouble("city_longitude")));
			cityTimezone.setText(getArguments().getString("city_timezone"));

			// Slot 0 holds a calculation method value, which is matched against the spinner's
			// value array to find its position; slot 1 holds a juristic index, shown one position
			// further on. For example, with values {3, 1, 2} and methods {2, 0}, calculation
			// position 2 and juristic position 1 are selected. If no value matches, the
			// calculation spinner keeps its selection.
			int[] methods = PrayMethod.byTimeZone(getArguments().getString("city_timezone"));
			
			int[] calcMethods = getActivity().getResources().getIntArray(R.array.calculation_method_values);
			for (int i=0; i<calcMethods.length;i++) {
				if(calcMethods[i] == methods[0]){
					calculationMethod.setSelection(i);
					break;
				}
			}

			juristicMethod.setSelection(methods[1]+1);
			
			//We can enable
			mListener.onSelect(SelectCityByGPSFragment.this, getArguments(), true);
		}
	}

	
	/**
	 * Looks up a city name for the fix off the UI thread and stores the locality of the first
	 * address under city_name.
	 */
	private class ReverseGeocodingTask extends AsyncTask<Double,Void,Void> {
		Context mContext;
		Handler mHandler;

		public ReverseGeocodingTask(Context context,Handler handler){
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
			Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
			Double latitude = params[0];
			Double longitude = params[1];

			List<Address> addresses = null;
			try {
				// Asks for at most one address. On IOException, addresses stays null, so only the
				// catch branch takes part in the handshake.
				addresses = geocoder.getFromLocation(latitude, longitude, 1);
			} catch (IOException e) {
				e.printStackTrace();
				if(!firstTaskDone){
					firstTaskDone=true;
				}else{
					Message.obtain(mHandler, 0, null).sendToTarget();
				}
			}

			if (addresses != null) {
				// An empty result still counts as finished: the name already stored is kept and
				// the handshake runs.
				if (addresses.size() > 0) {
					getArguments().putString("city_name", addresses.get(0).getLocality());
				}
				if(!firstTaskDone){
					firstTaskDone=true;
				}else{
					Message.obtain(mHandler, 0, null).sendToTarget();
				}
			}

			return null;
		}


		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

	}

	/**
	 * Fetches the time-zone id for the fix over HTTP off the UI thread and stores it under
	 * city_timezone.
	 */
	private class TimeZoneTask extends AsyncTask<Double,Void,Void> {
		Handler mHandler;

		public TimeZoneTask(Handler handler){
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
			StringBuffer url = new StringBuffer("http://api.geonames.org/timezoneJSON?username=YOUR_GEONAMES_USERNAME");
			url.append("&lat=").append(latitude);
			url.append("&lng=").append(longitude);

			JSONObject locationInfo = new JSONParser().getJSONFromUrl(url.toString());
			// A null reply or a missing timezoneId leaves the stored time zone unchanged. The
			// handshake below runs either way, so the form still appears.
			if(locationInfo!=null){
				try {
					getArguments().putString("city_timezone",locationInfo.getString("timezoneId"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if(!firstTaskDone){
				firstTaskDone=true;
			}else{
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
