/*
 * Shows the wizard page where the user picks how to add a city, as a single-choice list whose
 * labels come from a string array. A shorter array is used when Google Play services is not
 * available. The chosen position is written into the fragment's own arguments bundle, and that
 * bundle is handed to the host activity through FragmentListener. onAttach reports with the flag
 * false, while a click or a restored choice reports with true. onDetach passes the bundle back
 * once more.
 */
package org.quasavel.allahakbar.android.wizard.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.iabdullah.allahakbarlite.R;

public class SelectCityFragment extends SherlockFragment
		implements AdapterView.OnItemClickListener {

	/**
	 * Key under which the chosen list position is kept in the arguments bundle, so the choice
	 * survives re-creating the page.
	 */
	public static String SELECTED_CITY_OPTION_INDEX = "SELECTED_CITY_OPTION_INDEX";
	public static final String ARG_ITEM_NAME = "city_name";
	public static final String ARG_ITEM_LATITUDE = "city_latitude";
	public static final String ARG_ITEM_LONGITUDE = "city_longitude";
	public static final String ARG_ITEM_TIMEZONE = "city_timezone";
	public static final String ARG_ITEM_CALC_METHOD = "city_calc_method";
	public static final String ARG_ITEM_ASR_METHOD = "city_asr_method";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_wizard_page, container, false);

		((TextView)rootView.findViewById(android.R.id.title)).setText(R.string.wizard_page_add_city);

		// Positions reported by clicks index whichever array ends up in use, so the same number
		// can mean a different option when the no-maps labels are shown.
		String[] options = getResources().getStringArray(R.array.add_city_options_labels);

		if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS)
			options = getResources().getStringArray(R.array.add_city_options_labels_no_maps);

		final ListView listView = ((ListView)rootView.findViewById(android.R.id.list));
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), 
				android.R.layout.simple_list_item_single_choice, android.R.id.text1, 
				options));

		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(this);

		if(getArguments() != null && getArguments().containsKey(SELECTED_CITY_OPTION_INDEX)){
			// Restore the previous choice once the list has been laid out
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					int index = getArguments().getInt(SELECTED_CITY_OPTION_INDEX);
					listView.setItemChecked(index, true);
					// The restored choice is reported with the flag true, exactly like a fresh
					// click.
					mListener.onSelect(SelectCityFragment.this,  getArguments(), true);
				}
			});
		}

		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Writes into the arguments bundle rather than a field, so arguments must have been set
		// before the page is shown.
		getArguments().putInt(SELECTED_CITY_OPTION_INDEX, position);
		mListener.onSelect(this, getArguments(), true);
	}

	/**
	 * Host activity, assigned in onAttach and used by every later callback.
	 */
	private FragmentListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Fails at attach time if the host activity cannot receive the selection callbacks.
		if (!(activity instanceof FragmentListener)) {
			throw new ClassCastException(activity.toString()
					+ " must implement FragmentListener");
		}
		mListener = (FragmentListener) activity;

		// Initial report with the flag false, made before any view exists; the arguments passed
		// may still be null here.
		mListener.onSelect(this, getArguments(), false);
	}


	@Override
	public void onDetach() {
		// The listener hears about the detach before the framework detaches the fragment.
		mListener.onDetach(this, getArguments());
		super.onDetach();
	}		
}
