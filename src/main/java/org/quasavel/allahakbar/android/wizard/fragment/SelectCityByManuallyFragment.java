/*
 * Lets the user type a city's name, coordinates and time zone and choose prayer methods on a
 * wizard page. CityFormModel wires up the form fields. The listener is told whether the page may
 * proceed, first on attach and again once the view exists. On detach the entered values are saved
 * into the fragment arguments and handed to the listener.
 */
package org.quasavel.allahakbar.android.wizard.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.iabdullah.allahakbarlite.R;

public class SelectCityByManuallyFragment extends SherlockFragment {

	private Spinner calculationMethod;
	private Spinner juristicMethod;
	private EditText cityName;
	private EditText cityLatitude;
	private EditText cityLongitude;
	private AutoCompleteTextView cityTimezone;

	private FragmentListener mListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_wizard_city_manually, container, false);

		((TextView)rootView.findViewById(android.R.id.title)).setText(R.string.add_city_option_manually);

		cityName = (EditText)rootView.findViewById(R.id.city_input_name);
		cityLatitude = (EditText)rootView.findViewById(R.id.city_input_latitude);
		cityLongitude = (EditText)rootView.findViewById(R.id.city_input_longitude);
		cityTimezone = (AutoCompleteTextView)rootView.findViewById(R.id.city_input_timeZone);
		calculationMethod = (Spinner)rootView.findViewById(R.id.city_spinnre_calculationMethod);
		juristicMethod = (Spinner)rootView.findViewById(R.id.city_spinnre_juristicMethod);

		// mListener is set by onAttach, which runs before onCreateView, so the form model receives
		// a live listener.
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
		
		// Reports the page as ready only when the arguments already hold city data, such as when
		// the user returns to a page filled in earlier.
		mListener.onSelect(this, getArguments() , CityFormModel.notEmpty(getArguments()));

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
		// Starts the page as not ready; onCreateView reports again after checking the arguments.
		mListener.onSelect(this, getArguments() , false);
	}
	

	@Override
	public void onDetach() {
		// Saves the form into the arguments so the values survive leaving the page. A blank or
		// unfinished latitude or longitude, such as a lone "-", keeps the previously stored value.
		getArguments().putString("city_name", cityName.getText().toString());
		if(CityFormModel.isNumber(cityLatitude))
			getArguments().putDouble("city_latitude", Double.parseDouble(cityLatitude.getText().toString()));
		if(CityFormModel.isNumber(cityLongitude))
			getArguments().putDouble("city_longitude", Double.parseDouble(cityLongitude.getText().toString()));
		getArguments().putString("city_timezone",cityTimezone.getText().toString());
		// Spinner positions, not the values behind them, are stored under the method keys.
		getArguments().putInt("city_calc_method", calculationMethod.getSelectedItemPosition());
		getArguments().putInt("city_asr_method", juristicMethod.getSelectedItemPosition());

		// The listener receives the same arguments bundle, now updated, before the fragment
		// detaches.
		mListener.onDetach(this, getArguments());
		
		super.onDetach();

	}

}
