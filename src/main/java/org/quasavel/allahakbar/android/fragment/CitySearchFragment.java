/*
 * Lets the user search place names with the platform Geocoder and pick one result, which goes to
 * the host activity with a time zone fetched from the GeoNames timezone web service. Pressing the
 * keyboard's search action with at least 3 non-blank characters starts SearchTask, which runs
 * getLocationInfo off the UI thread and then replaces results and refreshes the list. Tapping a
 * row's pick button starts TimeZoneTask, which looks up the time zone for that city's coordinates
 * and then calls SearchByNameListener.onResultSelected. Both tasks show the shared overlay before
 * their work and hide it after. The host activity must implement SearchByNameListener, which
 * onAttach checks.
 */
package org.quasavel.allahakbar.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.iabdullah.allahakbarlite.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.quasavel.allahakbar.android.app.ActivityHelper;
import org.quasavel.allahakbar.android.json.JSONParser;
import org.quasavel.allahakbar.model.City;

public class CitySearchFragment extends SherlockFragment implements TextView.OnEditorActionListener{
	
	
	/**
	 * Host activity, set in onAttach; the back button and TimeZoneTask both call into it.
	 */
	private SearchByNameListener mListener;
	private ListView listView;
	/**
	 * Replaced as a whole by each finished search. The adapter reads this field on every call, so
	 * it always shows whichever list is current.
	 */
	private List<City> results;
	private Adapter adapter;
	private Geocoder geocoder = null;
	/**
	 * Last search started; onEditorAction checks its status to refuse a new search while this one
	 * is still running.
	 */
	private SearchTask searchTask;
	/**
	 * Overlay that both tasks make visible while they work.
	 */
	private View progressBar;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 	
				
		// Adapters
		results = new ArrayList<City>();
		// Created once, but attached to the list only by the first notifyAdapter call, so the list
		// stays empty until a search finishes.
		adapter = new Adapter();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
    	// Created in onCreateView because getActivity is needed; getLocationInfo uses it from the
    	// background thread.
    	geocoder = new Geocoder(getActivity());
    	
		// Inflate the layout for this fragment
    	View view = inflater.inflate(R.layout.fragment_search, container, false);
        
		// patterns
        if (view.findViewById(R.id.drawer_header) != null){
        	// The header takes the action bar background chosen by ActivityHelper, but only when
        	// the layout has a header.
        	view.findViewById(R.id.drawer_header).setBackgroundResource(ActivityHelper.getActionBarBackground(getActivity()));
        }
        
        // List
        listView = (ListView)view.findViewById(android.R.id.list);
        
        // Back
        if (view.findViewById(R.id.button_back) != null) {
        	// Set up a listener for the back button
        	((ImageView)view.findViewById(R.id.button_back)).setOnClickListener(new View.OnClickListener() {
    
        		@Override
        		public void onClick(View v) {
        			mListener.onSearchCanceled();
        		}
        	});
        	 ((EditText) view.findViewById(R.id.edittext_search)).requestFocus();
        	 ((EditText) view.findViewById(R.id.edittext_search)).setOnEditorActionListener(this);
        }
        
        // Progress Bar
        progressBar = view.findViewById(R.id.layout_overlay);
        
        // Return View
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
              super.onViewCreated(view, savedInstanceState);
        }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// A host that doesn't implement SearchByNameListener fails here with a
        	// ClassCastException rather than later at a callback.
        	mListener = (SearchByNameListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCitySelectedListener");
        }
    }
    
    @Override
    public void onDetach() {
    	 super.onDetach();
    }
    
    // Callbacks implemented by the hosting activity
    public interface SearchByNameListener {
        /**
         * Receives the city with its time zone set by TimeZoneTask, which may be null when the
         * lookup gave nothing.
         */
        public void onResultSelected(City city);
        /**
         * Called when the back button is tapped.
         */
        public void onSearchCanceled();
    }
    
    
    /**
     * Returns up to 10 geocoder matches in a new list. It keeps only entries that have a
     * locality and no sub-locality, so street-level matches are dropped. Any exception ends the
     * loop and leaves the list empty or partly filled. It runs on SearchTask's background thread,
     * so the list that the adapter reads is replaced only on the UI thread.
     */
    private List<City> getLocationInfo(String name) {
    	List<City> found = new ArrayList<City>();
    	try {
            List<Address>  addressList  = geocoder.getFromLocationName(name, 10);
            Iterator<Address> itr  =  addressList.iterator();

            while (itr.hasNext()) {
                Address address = itr.next();

                City city = new City();
                city.setName(address.getLocality());
                // The time zone field holds the country name for now; the row shows it as its
                // second line until TimeZoneTask replaces it.
                city.setTimeZone(address.getCountryName());
                city.setLatitude(address.getLatitude());
                city.setLongitude(address.getLongitude());
                
                if (address.getSubLocality() == null) { // No Streets
                	if (address.getLocality() != null) {
                			found.add(city);	
                	}
                }
            }
       
    	} catch(Exception e) {}
    	return found;
    }
    
    /**
     * Takes the trimmed query as its only parameter and yields the filtered cities.
     */
    private class SearchTask extends AsyncTask<String, Void, List<City>> {
    	@Override
		 protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		 }

		@Override
		protected List<City> doInBackground(String... params) {
			
			// params[0] is the trimmed text from onEditorAction, always at least 3 characters
			// long.
			return getLocationInfo(params[0]);
		}
		
		@Override
		protected void onPostExecute(List<City> result) {
			super.onPostExecute(result);
			progressBar.setVisibility(View.GONE);
			results = result;

			// Load View with list
			notifyAdapter();
		}
    }
    
    /**
     * On the first call this attaches the adapter; after that it only tells the list to redraw
     * from the current results.
     */
    private void notifyAdapter(){
    	
    	if (listView.getAdapter() == null) {
    		listView.setAdapter(adapter);
    	} else {
    		adapter.notifyDataSetChanged();
    	}
    }

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Any other action returns false, so the field's default handling still runs.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {

			// For example, "  ab " trims to 2 characters and is ignored, while " abc" trims to
			// "abc" and starts a search.
			if (v.getText().toString().trim().length() >= 3) {
				
				// An AsyncTask can run only once, so each search gets a new instance. A press
				// while one is still RUNNING is ignored and returns false.
				if (searchTask == null || searchTask.getStatus()!= AsyncTask.Status.RUNNING){
					searchTask = new SearchTask();
					searchTask.execute(v.getText().toString().trim());
					return true;
				}
			}
		}
		return false;
	}
	
	
	
	/**
	 * Every method reads the results field directly, so positions refer to whichever list is
	 * current.
	 */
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
			
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A recycled row is reused as is; a new one is inflated only when none is given.
				convertView = vi.inflate(R.layout.list_search_item, null, true);
			}
			
			final City mCity = getItem(position);
			
			((TextView) convertView.findViewById(R.id.text_city_name)).setText(mCity.getName());
			((TextView) convertView.findViewById(R.id.text_city_country)).setText(mCity.getTimeZone());

			((ImageView) convertView.findViewById(R.id.button_city_pick)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// Passes the city bound at getView time, which a later search does not change.
					new TimeZoneTask().execute(mCity);
				}
			});

			return convertView;
		}
		
	}
	
	// Detect timezone using Geonames
	private class TimeZoneTask extends AsyncTask<City, Void, Void> {
		
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask runs the two in that
		 * order.
		 */
		private City city;
		
    	@Override
		 protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		 }

		@Override
		protected Void doInBackground(City... c) {
			
			city = c[0];
			
			// For example, latitude 12.5 and longitude -3.25 append "&lat=12.5&lng=-3.25" to this
			// base request.
			StringBuffer sb = new StringBuffer ("http://api.geonames.org/timezoneJSON?username=YOUR_GEONAMES_USERNAME");
			sb.append("&lat=").append(city.getLatitude());
			sb.append("&lng=").append(city.getLongitude());
			
			JSONParser jsonParser = new JSONParser();
			JSONObject json = jsonParser.getJSONFromUrl(sb.toString());
			
			// If there is no reply or no "timezoneId", the city is passed to the listener with no
			// time zone rather than the country name, so the city form asks for it.
			city.setTimeZone(null);
			try {
				if (json != null)
					city.setTimeZone(json.getString("timezoneId"));

			} catch (JSONException e) {
				// A reply without "timezoneId" lands here, leaving the time zone null as set
				// above.
				e.printStackTrace();
			}
			
			// No value is returned; the result is carried in the city field.
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The overlay is hidden before the host gets the city.
			progressBar.setVisibility(View.GONE);

			// Callback to update the preferences
			mListener.onResultSelected(city);
		}
    }

}
