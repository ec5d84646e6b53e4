/*
 * Lets the user choose a city by tapping a map and then edit it in a city form. A tap stores the
 * point's coordinates in the fragment's arguments, drops a marker and starts two background
 * lookups: reverse geocoding for the locality name, and a web request for the time zone id. Both
 * lookups write into the same arguments Bundle and share the firstTaskDone flag, so only the
 * second one to finish messages ResultHandler. On the UI thread, the handler hides the map, fills
 * the form from the arguments and preselects prayer methods from the time zone. The host activity
 * learns through onSelect whether the page is complete, and onDetach writes the form back into the
 * arguments.
 */
package org.quasavel.allahakbar.android.wizard.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.iabdullah.allahakbarlite.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.quasavel.allahakbar.android.json.JSONParser;
import org.quasavel.islamic.pray.PrayMethod;

public class SelectCityByMapFragment extends SherlockFragment {

    /**
     * Assigned in onAttach, which runs before onCreateView, so CityFormModel.init and the click
     * handlers always see a non-null listener.
     */
    private FragmentListener mListener;
    /**
     * Fetched again from mapFragment on each listenForTap call rather than once.
     */
    private GoogleMap        mMap;
    private SupportMapFragment mapFragment;

    private EditText cityName;
    private EditText cityLatitude;
    private EditText cityLongitude;
    private AutoCompleteTextView cityTimezone;
    private Spinner calculationMethod;
    private Spinner juristicMethod;

    private View progressBar;
    private ResultHandler mHandler;

    /**
     * US locale makes the decimal separator a dot, which Double.parseDouble in onDetach can read
     * back.
     */
    NumberFormat format = NumberFormat.getInstance(Locale.US);
    /**
     * Counts how many of the two lookups have finished: false until the first one ends. The reset
     * button clears it so the next tap's pair is counted from zero.
     */
    private boolean firstTaskDone      = false;
    private ReverseGeocodingTask geocodingTask;
    private TimeZoneTask         timeZoneTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The pattern is applied only when the instance really is a DecimalFormat; otherwise the
        // default formatting stays. With it, 21.4224779 is shown as 21.422478 because at most six
        // fraction digits are kept.
        format.setGroupingUsed(false);
	if (format instanceof DecimalFormat) {
	    ((DecimalFormat) format).applyPattern("##.######");
	}

        View rootView = inflater.inflate(R.layout.fragment_wizard_city_by_map, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(R.string.add_city_option_map);

        // A new map fragment is put into the wizard_map container as a child every time the view
        // is built.
        mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction().replace(R.id.wizard_map, mapFragment).commit();

        progressBar = rootView.findViewById(R.id.wizard_overlay);
        // The overlay consumes every touch while lookups run, so neither the map nor the form can
        // be used until the handler hides it.
        progressBar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        cityName           = (EditText) rootView.findViewById(R.id.city_input_name);
        cityLatitude       = (EditText) rootView.findViewById(R.id.city_input_latitude);
        cityLongitude      = (EditText) rootView.findViewById(R.id.city_input_longitude);
        cityTimezone       = (AutoCompleteTextView) rootView.findViewById(R.id.city_input_timeZone);
        calculationMethod  = (Spinner) rootView.findViewById(R.id.city_spinnre_calculationMethod);
        juristicMethod     = (Spinner) rootView.findViewById(R.id.city_spinnre_juristicMethod);
        // The boolean from CityFormModel.init decides whether the form is shown at once instead of
        // the map.
        boolean showForm = CityFormModel.init(this, mListener, cityName, cityLatitude, cityLongitude, cityTimezone, calculationMethod, juristicMethod);

        // Brings the map back and marks the page incomplete. It clears the counter flag and puts
        // back the tap listener, which the previous tap removed.
        rootView.findViewById(R.id.city_reset_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.findViewById(R.id.wizard_map    ).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.wizard_overlay).setVisibility(View.GONE);
                rootView.findViewById(R.id.wizard_form   ).setVisibility(View.GONE);

                mListener.onSelect(SelectCityByMapFragment.this, getArguments(), false);
                firstTaskDone = false;
                listenForTap();
            }
        });

        mHandler = new ResultHandler();
        if (showForm) {
            rootView.findViewById(R.id.wizard_map    ).setVisibility(View.GONE);
            rootView.findViewById(R.id.wizard_overlay).setVisibility(View.GONE);
            rootView.findViewById(R.id.wizard_form   ).setVisibility(View.VISIBLE);
            
            // The page counts as complete only if CityFormModel.notEmpty accepts the restored
            // arguments.
            mListener.onSelect(SelectCityByMapFragment.this, getArguments(), CityFormModel.notEmpty(getArguments()));
        }
        
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView has created mapFragment.
        listenForTap();
    }

    /**
     * The click listener is installed again on every resume and on "Choose another place", so a
     * tap is accepted again after the fragment comes back.
     */
    private void listenForTap() {
        mMap = mapFragment.getMap();
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                // The coordinates go into the arguments first because ResultHandler fills the
                // latitude and longitude fields from there, not from the lookups.
                getArguments().putDouble("city_latitude" , point.latitude );
                getArguments().putDouble("city_longitude", point.longitude);

                mMap.addMarker(new MarkerOptions().position(point));

                geocodingTask = new ReverseGeocodingTask(getActivity(), mHandler);
                geocodingTask.execute(point.latitude, point.longitude);

                timeZoneTask = new TimeZoneTask(mHandler);
                timeZoneTask.execute(point.latitude, point.longitude);

                // Removing the listener after one tap stops a second tap from starting another
                // pair of lookups while the overlay is up.
                mMap.setOnMapClickListener(null);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FragmentListener) {
            mListener = (FragmentListener) activity;
            // Every attach starts with the page marked incomplete. The fragment needs an arguments
            // Bundle, since every path reads and writes it.
            mListener.onSelect(this, getArguments(), false);
        } else {
            throw new ClassCastException(activity.toString() + " must implement FragmentListener");
        }
    }

    @Override
    public void onDetach() {
        // Form values are saved into the arguments so the form can be restored on reattach. Blank
        // or unfinished coordinates, such as a lone "-", leave the previously stored value.
        getArguments().putString("city_name"    , cityName          .getText().toString());

        if(CityFormModel.isNumber(cityLatitude))
            getArguments().putDouble("city_latitude" , Double.parseDouble(cityLatitude .getText().toString()));

        if(CityFormModel.isNumber(cityLongitude))
            getArguments().putDouble("city_longitude", Double.parseDouble(cityLongitude.getText().toString()));

        getArguments().putString("city_timezone", cityTimezone   .getText().toString());
        getArguments().putInt   ("city_calc_method", calculationMethod.getSelectedItemPosition()                   );
        getArguments().putInt   ("city_asr_method" , juristicMethod   .getSelectedItemPosition());
        
        mListener.onDetach(this, getArguments());

        // cancel(true) interrupts a running lookup, but its doInBackground can still reach the
        // message step. The handler's getView check covers that case.
        if(geocodingTask != null && !geocodingTask.isCancelled()) geocodingTask.cancel(true);
        if(timeZoneTask  != null && !timeZoneTask .isCancelled())  timeZoneTask.cancel(true);
        
        super.onDetach();
    }

    @SuppressLint("HandlerLeak")
    private class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // A result that comes after the page was left has no form to fill.
            if (getView() == null) return;
            // The map is only hidden, so "Choose another place" can show it again.
            getView().findViewById(R.id.wizard_map    ).setVisibility(View.GONE);

            getView().findViewById(R.id.wizard_overlay).setVisibility(View.GONE);
            getView().findViewById(R.id.wizard_form   ).setVisibility(View.VISIBLE);

            // The name and time zone may still be the values restored earlier if their lookup
            // found nothing.
            cityName     .setText(getArguments().getString("city_name"    ));
            cityLatitude .setText(format.format(getArguments().getDouble("city_latitude" )));
            cityLongitude.setText(format.format(getArguments().getDouble("city_longitude")));
            cityTimezone .setText(getArguments().getString("city_timezone"));


            // methods[0] is matched against the calculation_method_values resource. If it equals
            // the third entry, for example, the spinner selects position 2; with no match the
            // selection is left unchanged.
            int[] methods = PrayMethod.byTimeZone(getArguments().getString("city_timezone"));

            int[] calcMethods = getActivity().getResources().getIntArray(R.array.calculation_method_values);
            for(int i = 0; i < calcMethods.length; i++){
                if(calcMethods[i] == methods[0]){
                    calculationMethod.setSelection(i);
                    break;
                }
            }

            // The juristic spinner position is methods[1] plus one, so a value of 0 selects
            // position 1.
            juristicMethod .setSelection((methods[1] + 1));
            // true tells the listener the page now holds a complete city.
            mListener.onSelect(SelectCityByMapFragment.this, getArguments(), true);
        }
    }

    /**
     * Runs on a worker thread and writes the found locality straight into the fragment's
     * arguments.
     */
    private class ReverseGeocodingTask extends AsyncTask<Double, Void, Void> {

        Context mContext;
        Handler mHandler;

        public ReverseGeocodingTask(Context context, Handler handler){
            super();
            
            this.mContext = context;
            this.mHandler = handler;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Double... params) {
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

            Double latitude  = params[0];
            Double longitude = params[1];

            List<Address> addresses = null;
            try {
                // Asks for at most one address. An IOException leaves addresses null, so the
                // stored name is kept.
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(addresses != null && addresses.size() > 0) {
                // getLocality can be null for the nearest address, and that null is then stored as
                // the name.
                getArguments().putString("city_name", addresses.get(0).getLocality());
            }

            // Whichever of the two lookups finishes last shows the form
            if(!firstTaskDone) {
                firstTaskDone = true;
            }
            else {
                // The message carries no payload; the handler reads everything from the arguments.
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
     * Fetches the time zone id for the tapped point from a web service and stores it in the
     * arguments.
     */
    private class TimeZoneTask extends AsyncTask<Double, Void, Void> {

        Handler mHandler;

        public TimeZoneTask(Handler handler){
            super();
            
            this.mHandler = handler;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Double... params) {
            Double latitude  = params[0];
            Double longitude = params[1];

            // The coordinates are appended with Double's default text form, for example
            // "&lat=21.4224779&lng=39.8261".
            StringBuffer url = new StringBuffer("http://api.geonames.org/timezoneJSON?username=YOUR_GEONAMES_USERNAME");
            url.append("&lat=").append(latitude );
            url.append("&lng=").append(longitude);
            
            JSONParser jParser  = new JSONParser();
            JSONObject locationInfo = jParser.getJSONFromUrl(url.toString());
            
            // A null response or a missing timezoneId leaves the stored time zone as it was, but
            // the counter step below still runs.
            if(locationInfo != null){
                try {
                    getArguments().putString("city_timezone", locationInfo.getString("timezoneId"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Same counting as in ReverseGeocodingTask: whichever task sees the flag already set
            // sends the message.
            if(!firstTaskDone) { 
                firstTaskDone = true;
            }
            else {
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
