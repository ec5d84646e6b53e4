/*
 * Lets the user choose a city by searching its name and then edit it in a city form. A search of
 * at least three characters runs SearchTask, which geocodes up to ten matches into City objects on
 * a worker thread and swaps them into the list's adapter. Clicking a row runs TimeZoneTask for
 * that City. On success it stores the city in seletedCity and messages ResultHandler, which hides
 * the search panel, fills the form and preselects prayer methods. The host activity learns through
 * onSelect whether the page is complete, and onDetach saves the form into the fragment's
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.iabdullah.allahakbarlite.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.quasavel.allahakbar.android.json.JSONParser;
import org.quasavel.allahakbar.model.City;
import org.quasavel.islamic.pray.PrayMethod;

public class SelectCityByNameFragment extends SherlockFragment implements TextView.OnEditorActionListener {

    private FragmentListener mListener;

    /**
     * Reads the results field directly, so assigning a new list and calling notifyAdapter is how
     * the list changes.
     */
    private Adapter  adapter;
    private ListView listView;

    private EditText cityName;
    private EditText cityLatitude;
    private EditText cityLongitude;
    private AutoCompleteTextView cityTimezone;
    private Spinner calculationMethod;
    private Spinner juristicMethod;

    private View progressBar;
    private SearchTask searchTask;
    private ResultHandler mHandler;

    NumberFormat format = NumberFormat.getInstance(Locale.US);
    /**
     * Replaced as a whole by each finished search and never added to in place.
     */
    private List<City> results;

    /**
     * Stays null until a time zone lookup succeeds. The handler fills the form from it, and it is
     * only sent after being set.
     */
    private City seletedCity;
    /**
     * Built in onCreateView but used on SearchTask's worker thread.
     */
    private Geocoder geocoder = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty list is set before any search so the adapter reports zero rows instead of
        // failing.
        results = new ArrayList<City>();
        adapter = new Adapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        format.setGroupingUsed(false);
        if (format instanceof DecimalFormat) {
            ((DecimalFormat) format).applyPattern("##.######");
        }

        // Uses the device's default locale for result names.
        geocoder = new Geocoder(getActivity());

        View rootView = inflater.inflate(R.layout.fragment_wizard_city_by_name, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(R.string.add_city_option_serach);

        listView  = (ListView) rootView.findViewById(R.id.list);

        ((EditText)rootView.findViewById(R.id.edittext_search)).requestFocus();
        ((EditText)rootView.findViewById(R.id.edittext_search)).setOnEditorActionListener(this);

        progressBar   = rootView.findViewById(R.id.wizard_overlay);

        cityName           = (EditText) rootView.findViewById(R.id.city_input_name);
        cityLatitude       = (EditText) rootView.findViewById(R.id.city_input_latitude);
        cityLongitude      = (EditText) rootView.findViewById(R.id.city_input_longitude);
        cityTimezone       = (AutoCompleteTextView) rootView.findViewById(R.id.city_input_timeZone);
        calculationMethod  = (Spinner) rootView.findViewById(R.id.city_spinnre_calculationMethod);
        juristicMethod     = (Spinner) rootView.findViewById(R.id.city_spinnre_juristicMethod);
        // The boolean from CityFormModel.init decides whether the form is shown at once instead of
        // the search panel.
        boolean showForm = CityFormModel.init(this, mListener, cityName, cityLatitude, cityLongitude, cityTimezone, calculationMethod, juristicMethod);

        // Brings the search panel back and marks the page incomplete. The previous results stay in
        // the list and can be picked again.
        rootView.findViewById(R.id.city_reset_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.findViewById(R.id.wizard_search ).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.wizard_overlay).setVisibility(View.GONE   );
                rootView.findViewById(R.id.wizard_form   ).setVisibility(View.GONE   );

                mListener.onSelect(SelectCityByNameFragment.this, getArguments(), false);
            }
        });

        mHandler = new ResultHandler();
        if (showForm) {
            rootView.findViewById(R.id.wizard_search ).setVisibility(View.GONE   );
            rootView.findViewById(R.id.wizard_overlay).setVisibility(View.GONE   );
            rootView.findViewById(R.id.wizard_form   ).setVisibility(View.VISIBLE);

            // The page counts as complete only if CityFormModel.notEmpty accepts the restored
            // arguments.
            mListener.onSelect(SelectCityByNameFragment.this, getArguments(), CityFormModel.notEmpty(getArguments()));
        }

        return rootView;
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
        getArguments().putString("city_name"    , cityName          .getText().toString());

        // Blank or unfinished coordinates, such as a lone "-", keep the stored value.
        if(CityFormModel.isNumber(cityLatitude))
            getArguments().putDouble("city_latitude" , Double.parseDouble(cityLatitude .getText().toString()));

        // Although it is not indented, the next statement is still the body of this if.
        if(CityFormModel.isNumber(cityLongitude))
        getArguments().putDouble("city_longitude", Double.parseDouble(cityLongitude.getText().toString()));

        getArguments().putString("city_timezone", cityTimezone   .getText().toString());
        getArguments().putInt   ("city_calc_method", calculationMethod.getSelectedItemPosition()                   );
        getArguments().putInt   ("city_asr_method" , juristicMethod   .getSelectedItemPosition());

        // The listener receives the arguments after the form has been saved into them.
        mListener.onDetach(this, getArguments());

        super.onDetach();
    }

    /**
     * Returns up to 10 geocoder matches in a new list, which replaces the previous results on the
     * UI thread. Only addresses with a locality and no sub-locality are kept. Any exception leaves
     * whatever was collected so far.
     */
    private List<City> getLocationInfo(String query) {
        List<City> found = new ArrayList<City>();
        try {
            List<Address> addresses = geocoder.getFromLocationName(query, 10);
            for(Address address : addresses){
                City city = new City();
                city.setName(address.getLocality());
                // The country name is stored in the time zone field so the row can show it as the
                // country. TimeZoneTask later overwrites it with the real zone id.
                city.setTimeZone(address.getCountryName());
                city.setLatitude(address.getLatitude());
                city.setLongitude(address.getLongitude());
                // A match that has a sub-locality, such as a district inside a city, is dropped
                // even if it has a locality.
                if((address.getSubLocality() == null) && (address.getLocality() != null)) {
                    found.add(city);
                }
            }
        } catch (Exception e) {
        }
        return found;
    }

    private class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public City getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            return results.get(position).getId();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if(convertView == null){
                // The row is inflated with no parent, so the attach flag true has no effect.
                convertView = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_search_item, null, true);
            }

            final City mCity = getItem(position);
            ((TextView) convertView.findViewById(R.id.text_city_name   )).setText(mCity.getName());
            ((TextView) convertView.findViewById(R.id.text_city_country)).setText(mCity.getTimeZone());

            // The pick button and divider are hidden; the whole row is the click target.
            convertView.findViewById(R.id.button_city_pick).setVisibility(View.GONE);
            convertView.findViewById(R.id.list_city_divider).setVisibility(View.GONE);
            
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click starts its own lookup for the row's city, which a later search
                    // does not change.
                    new TimeZoneTask().execute(mCity);
                }
            });
            return convertView;
        }
    }

    private void notifyAdapter() {
        // The adapter is attached lazily when the first search finishes; later searches only
        // notify it.
        if(listView.getAdapter() == null) {
            listView.setAdapter(adapter);
        }
        else
            adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Needs the search action, a trimmed query of at least three characters and no search
        // still running. For example, "  ab " trims to "ab" and is ignored. Returning false lets
        // the editor apply its default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH && v.getText().toString().trim().length() >= 3 && (searchTask == null || searchTask.getStatus() != AsyncTask.Status.RUNNING)) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            searchTask = new SearchTask();
            searchTask.execute(v.getText().toString().trim());
            handled = true;
        }
        return handled;
    }

    private class SearchTask extends AsyncTask<String, Void, List<City>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The overlay stays visible until onPostExecute hides it.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<City> doInBackground(String... params) {
            return getLocationInfo(params[0]);
        }

        @Override
        protected void onPostExecute(List<City> result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // A failed geocode returns an empty list, which clears the rows.
            results = result;
            notifyAdapter();
        }
    }

    /**
     * Looks up the time zone of one clicked City and, on success, hands it to ResultHandler.
     */
    private class TimeZoneTask extends AsyncTask<City, Void, Void> {

        private City city;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(City... params) {
            // The City is the same object held in results, so the time zone set below changes it
            // in place.
            city = params[0];
            StringBuffer url = new StringBuffer("http://api.geonames.org/timezoneJSON?username=YOUR_GEONAMES_USERNAME");
            url.append("&lat=").append(city.getLatitude());
            url.append("&lng=").append(city.getLongitude());

            JSONParser jParser  = new JSONParser();
            JSONObject locationInfo = jParser.getJSONFromUrl(url.toString());
            // A null response or a missing timezoneId sends no message, so the search panel stays
            // and only the overlay is hidden.
            if(locationInfo != null){
                try {
                    city.setTimeZone(locationInfo.getString("timezoneId"));
                    seletedCity = city;
                    // Only show the form once the clicked city has been selected
                    Message.obtain(mHandler, 0, null).sendToTarget();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread after doInBackground, whether the lookup succeeded or not.
            progressBar.setVisibility(View.GONE);
        }
    }

    @SuppressLint("HandlerLeak")
    private class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // A result that comes after the page was left has no form to fill.
            if (getView() == null) return;
            getView().findViewById(R.id.wizard_search ).setVisibility(View.GONE);
            getView().findViewById(R.id.wizard_overlay).setVisibility(View.GONE);
            getView().findViewById(R.id.wizard_form   ).setVisibility(View.VISIBLE);

            // seletedCity is non-null here because the message is sent only after it is set.
            cityName     .setText(seletedCity.getName());
            cityLatitude .setText(format.format(seletedCity.getLatitude()));
            cityLongitude.setText(format.format(seletedCity.getLongitude()));
            cityTimezone .setText(seletedCity.getTimeZone());

            // methods[0] is matched against the calculation_method_values resource. If it equals
            // the third entry, for example, the spinner selects position 2; with no match the
            // selection is left unchanged.
            int[] methods = PrayMethod.byTimeZone(seletedCity.getTimeZone());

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
            mListener.onSelect(SelectCityByNameFragment.this, getArguments(), true);
        }
    }
}
