package org.quasavel.allahakbar.android.wizard.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.iabdullah.allahakbarlite.R;

/**
 * Last wizard page: shows the language, calendar and city chosen before, as given in the
 * arguments SELECTED_LANG, SELECTED_CAL and SELECTED_CITY.
 */
public class CongratulationFragment extends SherlockFragment {

    public CongratulationFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // inflate view
        View rootView = inflater.inflate(
                R.layout.fragment_wizard_congratulation, container, false);

        // set title
        ((TextView) rootView.findViewById(android.R.id.title))
                .setText(R.string.wizard_page_congratulation);

        // the choices
        ((TextView) rootView.findViewById(R.id.summary_language))
                .setText(getArguments().getString("SELECTED_LANG"));
        ((TextView) rootView.findViewById(R.id.summary_calendar))
                .setText(getArguments().getString("SELECTED_CAL"));
        ((TextView) rootView.findViewById(R.id.summary_city))
                .setText(getArguments().getString("SELECTED_CITY"));

        return rootView;
    }

}
