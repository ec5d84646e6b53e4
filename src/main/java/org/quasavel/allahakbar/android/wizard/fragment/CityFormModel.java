/*
 * Sets up and validates a city form made of name, latitude, longitude, timezone and two method
 * spinners, for a fragment that owns those views. init fills the spinners from string arrays and
 * hooks one shared watcher to the four text fields and the calculation spinner. It then copies any
 * non-empty values from the fragment's arguments into the views. Each edit or calculation choice
 * re-runs the watcher's check and tells the FragmentListener whether the page may proceed.
 * notEmpty(Bundle) checks the same arguments without any views.
 */
package org.quasavel.allahakbar.android.wizard.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.iabdullah.allahakbarlite.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class CityFormModel {

    /**
     * Returns true when at least one value was copied from the arguments. Watchers are attached
     * before the fields are filled, so each setText below already runs the proceed check and
     * reports to mListener.
     */
    public static boolean init(Fragment f, FragmentListener mListener,
            final EditText cityName, final EditText cityLatitude,
            final EditText cityLongitude,
            final AutoCompleteTextView cityTimezone,
            final Spinner calculationMethod, final Spinner juristicMethod) {

        boolean initialised = false;

        // adapter for the calculation method spinner
        ArrayAdapter<CharSequence> adapter = ArrayAdapter
                .createFromResource(f.getActivity(),
                        R.array.calculation_method_labels,
                        android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        calculationMethod.setAdapter(adapter);

        // adapter for the juristic method spinner
        adapter = ArrayAdapter.createFromResource(f.getActivity(),
                R.array.juristic_method_labels,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        juristicMethod.setAdapter(adapter);

        // One watcher instance serves all four fields, since its check reads every view rather
        // than the edited text.
        final TextWatcher textListener = new TextChangedListener(f, mListener,
                cityName, cityLatitude, cityLongitude, cityTimezone,
                calculationMethod);
        cityName.addTextChangedListener(textListener);
        cityLatitude.addTextChangedListener(textListener);
        cityLongitude.addTextChangedListener(textListener);
        cityTimezone.addTextChangedListener(textListener);
        // Choosing the calculation method runs the same check.
        calculationMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The check never reads its Editable argument, so null is enough here.
                textListener.afterTextChanged(null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The US locale gives a dot as decimal separator, which Double.parseDouble in isNumber
        // reads back. The pattern keeps up to six fraction digits with no grouping: 51.5073509
        // becomes "51.507351" and 10.0 becomes "10". Because the pattern has no required integer
        // digit, 0.5 becomes ".5".
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setGroupingUsed(false);
        ((DecimalFormat) nf).applyPattern("##.######");
        if (CityFormModel.notEmpty(String.class, f.getArguments(), "city_name")) {
            cityName.setText(f.getArguments().getString("city_name"));
            initialised = true;
        }
        if (CityFormModel.notEmpty(Double.class, f.getArguments(),
                "city_latitude")) {
            cityLatitude.setText(nf.format(f.getArguments().getDouble(
                    "city_latitude")));
            initialised = true;
        }
        if (CityFormModel.notEmpty(Double.class, f.getArguments(),
                "city_longitude")) {
            cityLongitude.setText(nf.format(f.getArguments().getDouble(
                    "city_longitude")));
            initialised = true;
        }
        if (CityFormModel.notEmpty(String.class, f.getArguments(),
                "city_timezone")) {
            cityTimezone.setText(f.getArguments().getString("city_timezone"));
            initialised = true;
        }

        // A stored position of 0 counts as unset, so the spinner keeps its first entry and this
        // key does not set initialised.
        if (CityFormModel.notEmpty(Integer.class, f.getArguments(),
                "city_calc_method")) {
            calculationMethod.setSelection(f.getArguments().getInt(
                    "city_calc_method"));
            initialised = true;
        }

        if (CityFormModel.notEmpty(Integer.class, f.getArguments(),
                "city_asr_method")) {
            juristicMethod.setSelection(f.getArguments().getInt(
                    "city_asr_method"));
            initialised = true;
        }

        return initialised;
    }

    /**
     * A key counts as filled only when it is present and, by type, is a non-null string with
     * non-blank text, a non-zero int or a non-zero double. So a latitude or longitude of exactly 0
     * counts as missing. The null test comes before trim, and && stops there, so trim never runs
     * on null.
     */
    private static boolean notEmpty(Class<?> type, Bundle arguments, String key) {
        return arguments != null && arguments.containsKey(key)
                && !(type == String.class && arguments.getString(key) == null)
                && !(type == String.class && arguments.getString(key).trim()
                        .length() == 0)
                && !(type == Integer.class && arguments.getInt(key) == 0)
                && !(type == Double.class && arguments.getDouble(key) == 0);
    }

    /**
     * True only when name, latitude, longitude, timezone and calculation method are all filled.
     * The juristic method is not required, so its position 0 is accepted.
     */
    public static boolean notEmpty(Bundle arguments) {
        return notEmpty(String.class, arguments, "city_name")
                && notEmpty(Double.class, arguments, "city_latitude")
                && notEmpty(Double.class, arguments, "city_longitude")
                && notEmpty(String.class, arguments, "city_timezone")
                && notEmpty(Integer.class, arguments, "city_calc_method");
    }

    /**
     * True when the field holds a number that Double.parseDouble reads: not for blank text nor for
     * an unfinished one such as a lone "-".
     */
    public static boolean isNumber(EditText field) {
        try {
            Double.parseDouble(field.getText().toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Re-evaluates whether the page may proceed after each edit of any of the four text fields
     * and each choice of the calculation method.
     */
    private static class TextChangedListener implements TextWatcher {

        private FragmentListener mListener;
        private Fragment mFragment;
        private EditText cityName;
        private EditText cityLatitude;
        private EditText cityLongitude;
        private AutoCompleteTextView cityTimezone;
        private Spinner calculationMethod;

        public TextChangedListener(final Fragment f,
                FragmentListener mListener, EditText cityName,
                EditText cityLatitude, EditText cityLongitude,
                AutoCompleteTextView cityTimezone, Spinner calculationMethod) {
            this.mFragment = f;
            this.mListener = mListener;
            this.cityName = cityName;
            this.cityLatitude = cityLatitude;
            this.cityLongitude = cityLongitude;
            this.cityTimezone = cityTimezone;
            this.calculationMethod = calculationMethod;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        /**
         * Sends a report on every call, true or false, so an earlier true is withdrawn as soon as
         * a field turns invalid. Example: editing the latitude of a valid form down to "-" reports
         * false, since isNumber cannot parse it.
         */
        @Override
        public void afterTextChanged(Editable s) {

            // Checks for non-empty text and coordinates that read as numbers; calculation method
            // position 0 still blocks proceeding.
            if (this.cityName.length() > 0 && isNumber(this.cityLatitude)
                    && isNumber(this.cityLongitude)
                    && this.cityTimezone.length() > 0
                    && this.calculationMethod.getSelectedItemPosition() > 0) {
                this.mListener.onSelect(this.mFragment,
                        this.mFragment.getArguments(), true);
            } else {
                this.mListener.onSelect(this.mFragment,
                        this.mFragment.getArguments(), false);
            }
        }
    }
}
