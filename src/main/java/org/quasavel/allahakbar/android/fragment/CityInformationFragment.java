/*
 * Edits one city's name, coordinates, time zone and prayer calculation settings, either inside an
 * AlertDialog or as a plain embedded view when ARG_NO_DIALOG is passed. onCreate loads a stored
 * city by id and then overlays any passed arguments onto mCity. buildView inflates the form and
 * prefills it from mCity. The OK and Delete handlers call save or delete, which write through
 * DatabaseManager and report success to a CityDialogListener. That listener comes from
 * setCityDialogListener or, if still unset, from the host activity in onAttach.
 */
package org.quasavel.allahakbar.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.iabdullah.allahakbarlite.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.quasavel.allahakbar.android.wizard.fragment.CityFormModel;
import org.quasavel.allahakbar.db.DatabaseManager;
import org.quasavel.allahakbar.model.City;
import org.quasavel.islamic.pray.JuristicMethod;
import org.quasavel.islamic.pray.PrayMethod;

public class CityInformationFragment extends SherlockDialogFragment {

	/**
	 * Keys read in onCreate. ARG_NO_DIALOG matters only by its presence; its value is never read.
	 */
	public static final String ARG_ITEM_ID         = "city_id";
	public static final String ARG_ITEM_NAME       = "city_name";
	public static final String ARG_ITEM_LATITUDE   = "city_latitude";
	public static final String ARG_ITEM_LONGITUDE  = "city_longitude";
	public static final String ARG_ITEM_TIMEZONE   = "city_timezone";
	public static final String ARG_NO_DIALOG       = "create_normal";

	/**
	 * Starts as a blank City and is replaced by the stored record when ARG_ITEM_ID is given. save
	 * writes the form values back into it. An id of 0 is treated as a city not yet stored, so
	 * Delete is not offered for it.
	 */
	private City mCity = new City();

	private EditText name;
	private EditText latitude;
	private EditText longitude;

	private AutoCompleteTextView timeZone;

	private Spinner calculationMethod;
	private Spinner juristicMethod;

	private CheckBox dst;
	
	private CityDialogListener mListener;
	/**
	 * Chooses the onCreateView path: true uses the dialog built in onCreateDialog, false builds
	 * the form directly with its own button views.
	 */
	private boolean isDialog = true;
	private boolean hasLongitude = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that views created later use it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			getActivity().setTheme(android.R.style.Theme_Black);
		}

		super.onCreate(savedInstanceState);

		DatabaseManager.init(getActivity());


		/**
		 * Set default values
		 */
		if (getArguments() != null) {
			if (getArguments().containsKey(ARG_ITEM_ID)){
				// Arguments read after the id override the stored values. For example, passing
				// both an id and a name edits that city under the new name.
				mCity = DatabaseManager.getInstance().getCity(getArguments().getLong(ARG_ITEM_ID));
			}
			
			if (getArguments().containsKey(ARG_NO_DIALOG)){
				isDialog = false;
			}

			if (getArguments().containsKey(ARG_ITEM_NAME)){
				mCity.setName(getArguments().getString(ARG_ITEM_NAME));
			}

			if (getArguments().containsKey(ARG_ITEM_LATITUDE)){
				mCity.setLatitude(getArguments().getDouble(ARG_ITEM_LATITUDE));
			}

			if (getArguments().containsKey(ARG_ITEM_LONGITUDE)){
				mCity.setLongitude(getArguments().getDouble(ARG_ITEM_LONGITUDE));
				// Coordinates of 0.0 are real values, so this flag, not the number, decides whether
				// buildView prefills the fields.
				hasLongitude = true;
			}

			if (getArguments().containsKey(ARG_ITEM_TIMEZONE)){
				mCity.setTimeZone(getArguments().getString(ARG_ITEM_TIMEZONE));
				// Index 0 holds the calculation method and index 1 the juristic method, so a
				// passed time zone replaces any methods loaded from a stored city.
				int[] methods = PrayMethod.byTimeZone(mCity.getTimeZone());
				mCity.setCalculationMethod(methods[0]);
				mCity.setJuristicMethod(methods[1]);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;
		if (isDialog) {
			view = super.onCreateView(inflater, container, savedInstanceState);
		} else {
			// In embedded mode the layout itself must supply button_positive, button_negative and
			// button_neutral.
			view = buildView(inflater, container);
			
			 // Init 'Positive' button 
			TextView tv = (TextView)view.findViewById(R.id.button_positive);
			// No dialog is passed here, so a successful save only notifies the listener and the
			// host decides what to show next.
			tv.setOnClickListener(new onClickDialogButtonListener(DialogInterface.BUTTON_POSITIVE));
			
			// Init 'Negative' button
			((TextView)view.findViewById(R.id.button_negative)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Cancel stores nothing and only reports to the listener.
					mListener.onDialogCancel();
					
				}
			});
			
			// Init 'Neutral' button: as in the dialog, only while more than one city exists.
			if (mCity.getId() != 0 && DatabaseManager.getInstance().getAllCities().size() > 1) {
				((TextView)view.findViewById(R.id.button_neutral)).setVisibility(View.VISIBLE);
				((TextView)view.findViewById(R.id.button_neutral)).setOnClickListener(new onClickDialogButtonListener(DialogInterface.BUTTON_NEUTRAL));
			}
		}
		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) { 
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		builder.setView(buildView(inflater, null));
		
		/**
		 * Create dialog title
		 */
		builder.setTitle(R.string.city_information);

		/**
		 * Set Buttons
		 */
		builder.setCancelable(false);
		// The builder gets null handlers here; the real ones are attached in onShow. Without that
		// step, AlertDialog would dismiss itself after every click, even when save fails
		// validation.
		builder.setPositiveButton(R.string.button_ok, null);
		builder.setNegativeButton(R.string.button_cancel, null);
		// Delete appears only for a stored city and only while more than one city exists, so the
		// last remaining city cannot be deleted from here.
		if (mCity.getId() != 0 && DatabaseManager.getInstance().getAllCities().size() > 1) {
			builder.setNeutralButton(R.string.button_delete, null);
		}

		final AlertDialog dialog = builder.create();
		// With cancel and outside touches disabled, the dialog closes only through its buttons.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		/**
		 * Initialize buttons
		 */
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface theDialog) {

				// Init 'Plus' button 
				Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				// getButton returns the buttons only once the dialog is shown, which is why this
				// wiring runs in onShow. Replacing the click listener keeps the dialog open until
				// save returns true.
				positive.setOnClickListener(new onClickDialogButtonListener(dialog, DialogInterface.BUTTON_POSITIVE));
				
				// Init 'Delete' button 
				if (mCity.getId() != 0) {
					Button neutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
					neutral.setOnClickListener(new onClickDialogButtonListener(dialog, DialogInterface.BUTTON_NEUTRAL));
				}

			}
		});

		return dialog; 
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A listener already set through setCityDialogListener is kept; otherwise the host
			// activity must implement the interface.
			if (mListener == null)
				mListener = (CityDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement CityDialogListener");
		}
	}

	/**
	 * Build the view of the city information form
	 */
	private View buildView(LayoutInflater inflater, ViewGroup container) {
		// Inflate the layout.
		View v = inflater.inflate(R.layout.fragment_dialog_city, container, false);
		
		/**
		 * Reference form controls
		 */
		name              = (EditText)v.findViewById(R.id.city_input_name);
		latitude          = (EditText)v.findViewById(R.id.city_input_latitude);
		longitude         = (EditText)v.findViewById(R.id.city_input_longitude);
		timeZone          = (AutoCompleteTextView)v.findViewById(R.id.city_input_timeZone);
		calculationMethod = (Spinner)v.findViewById(R.id.city_spinnre_calculationMethod);
		juristicMethod    = (Spinner)v.findViewById(R.id.city_spinnre_juristicMethod);
		dst               = (CheckBox)v.findViewById(R.id.city_checkbox_dst);

		// Hide DST option.
		dst.setVisibility(View.GONE);
		
		/**
		 * Initialize calculation method dropdown list 
		 */
		ArrayAdapter<CharSequence> calculationMethodAdapter = ArrayAdapter.createFromResource(
				getActivity(), 
				R.array.calculation_method_labels, 
				android.R.layout.simple_spinner_item
				);

		calculationMethodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		calculationMethod.setAdapter(calculationMethodAdapter);

		/**
		 * Initialize juristic method dropdown list 
		 */
		ArrayAdapter<CharSequence> juristicMethodAdapter = ArrayAdapter.createFromResource(
				getActivity(), 
				R.array.juristic_method_labels, 
				android.R.layout.simple_spinner_item
				);

		juristicMethodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		juristicMethod.setAdapter(juristicMethodAdapter);

		/**
		 * Initialize time zone autocomplete field
		 */  
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getActivity(),
				android.R.layout.simple_list_item_1,
				TimeZone.getAvailableIDs()
				);
		// Suggestions come from every Java time zone ID, but any non-empty text passes save.
		timeZone.setAdapter(adapter);

		/**
		 * Fill fields with default values
		 */
		if (mCity.getName() != null) {
			name.setText(mCity.getName());
		}

		// Locale.US gives a '.' decimal separator that Double.parseDouble in save reads back, and
		// grouping is turned off so no commas appear. The pattern keeps at most six decimals and
		// drops trailing zeros: 21.4225 shows as "21.4225" and 3.0 as "3".
		NumberFormat f = NumberFormat.getInstance(Locale.US); 
		f.setGroupingUsed(false); 
		if (f instanceof DecimalFormat) { 
			((DecimalFormat)f).applyPattern("##.######"); 
		} 
		// The coordinates are prefilled for a stored city or when they were passed, whatever their
		// sign.
		if (mCity.getId() != 0 || hasLongitude) {
			latitude.setText(f.format(mCity.getLatitude()));
			longitude.setText(f.format(mCity.getLongitude()));
		}
		if (mCity.getTimeZone() != null) {
			timeZone.setText(mCity.getTimeZone());
		}

		// -1 means no method has been set. Spinner positions follow calculation_method_values, so
		// the matching value's index is searched for. With no match, the spinner keeps its default
		// position 0, which save rejects.
		if (mCity.getCalculationMethod() != -1) {
			int[] calcMethods = getActivity().getResources().getIntArray(R.array.calculation_method_values);

			for (int i = 0; i < calcMethods.length; i++) {
				if (calcMethods[i] == mCity.getCalculationMethod()) {
					calculationMethod.setSelection(i);
					break;
				}
			}
		}

		if (mCity.getJuristicMethod() != -1) {
			// The juristic spinner is offset by one because position 0 is the "Auto select" entry.
			// For example, id 1 shows at position 2.
			juristicMethod.setSelection(mCity.getJuristicMethod() + 1);
		}

		return v;
	}

	/**
	 * A listener set here is not overwritten by onAttach.
	 */
	public void setCityDialogListener(CityDialogListener l){
		mListener = l;
	}

	/**
	 * Save city information
	 * @return true if the city was saved
	 */
	private boolean save() {
		// Checks run in field order. The first empty field, or coordinate that is no number such
		// as a lone "-", gets focus and nothing is stored. Calculation position 0 counts as not
		// chosen.
		if (name.getText().toString().trim().length() == 0) {
			name.requestFocus();
		} else if (!CityFormModel.isNumber(latitude)) {
			latitude.requestFocus();
		} else if (!CityFormModel.isNumber(longitude)) {
			longitude.requestFocus();
		} else if (timeZone.getText().toString().trim().length() == 0) {
			timeZone.requestFocus();
		} else if (calculationMethod.getSelectedItemPosition() == 0) {
			calculationMethod.requestFocus();
		} else {
			mCity.setName(name.getText().toString().trim());
			mCity.setLatitude(Double.parseDouble(latitude.getText().toString()));
			mCity.setLongitude(Double.parseDouble(longitude.getText().toString()));
			mCity.setTimeZone(timeZone.getText().toString());

			// The spinner position indexes the value array, so position 3 stores the fourth value.
			int calculationMethodVal = getActivity().getResources().getIntArray(R.array.calculation_method_values)[calculationMethod.getSelectedItemPosition()];
			mCity.setCalculationMethod(calculationMethodVal);

			// "Auto select" stores Shafii's id. Any other position is shifted back by one, undoing
			// buildView's +1.
			if (juristicMethod.getSelectedItemPosition() == 0) { // Auto select
				mCity.setJuristicMethod(JuristicMethod.Shafii.getId());
			} else {
				mCity.setJuristicMethod(juristicMethod.getSelectedItemPosition()-1);
			}
			
			DatabaseManager.init(getActivity());
			// The result decides in onClick whether the listener hears about the save and whether
			// the dialog is dismissed.
			return DatabaseManager.getInstance().saveCity(mCity);
		}
		return false;
	}

	/**
	 * Delete city 
	 * @return true if the city was deleted
	 */
	private boolean delete() {
		DatabaseManager.init(getActivity());
		// As with save, a false result leaves the form open and tells the listener nothing.
		return DatabaseManager.getInstance().deleteCity(mCity);
	}

	/**
	 * onClickDialogButtonListener is the listener for listening to user actions.
	 */
	private class onClickDialogButtonListener implements View.OnClickListener {
		/**
		 * Null in embedded mode, where there is no dialog to dismiss.
		 */
		private final Dialog dialog;
		private final int BUTTON_ID;

		public onClickDialogButtonListener(int id) {
			dialog = null;
			BUTTON_ID = id;
		}

		public onClickDialogButtonListener(Dialog dialog, int id) {
			this.dialog = dialog;
			BUTTON_ID = id;
		}

		@Override
		public void onClick(View v) {
			// Only the positive and neutral ids reach a handler; any other id does nothing. In
			// dialog mode, Cancel closes through the builder's default handling and never calls
			// onDialogCancel.
			switch (BUTTON_ID) {
			case DialogInterface.BUTTON_POSITIVE: 
				if (save()) {
					// The listener receives mCity after it has been updated with the form values.
					mListener.onDialogSave(mCity);
					if (dialog != null) {
						dialog.dismiss();
					}
				}
				
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				if (delete()) {
					mListener.onDialogDelete(mCity);

					if (dialog != null) {
						dialog.dismiss();
					}
				}
				break;
			}
		}
	}

	/**
	 * CityDialogListener is used to report change to parent activities
	 *
	 */
	public interface CityDialogListener {
		/**
		 * Called with the saved city after a successful save.
		 */
		public void onDialogSave(City city);
		/**
		 * Called only from the embedded Cancel button.
		 */
		public void onDialogCancel();
		/**
		 * Called with the city after deleteCity returned true.
		 */
		public void onDialogDelete(City city);
	}
	

}
