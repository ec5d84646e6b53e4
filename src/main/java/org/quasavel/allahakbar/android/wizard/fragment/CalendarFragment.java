/*
 * Shows a single-choice list of calendar labels as a wizard page and keeps the chosen position in
 * the fragment's arguments under SELECTED_CAL_INDEX. The hosting activity must implement
 * FragmentListener. onAttach reports the page as not yet able to proceed, and each click or
 * restored earlier choice reports it as able to. On detach the arguments go back to the listener
 * through onDetach, so the choice lives in that Bundle rather than in fields.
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
import com.iabdullah.allahakbarlite.R;

public class CalendarFragment extends SherlockFragment implements
        AdapterView.OnItemClickListener {
    /**
     * Key in the arguments Bundle holding the checked list position.
     */
    public static String SELECTED_CAL_INDEX = "SELECTED_CAL_INDEX";

    private FragmentListener mListener;

    public CalendarFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // inflate view
        View rootView = inflater.inflate(R.layout.fragment_wizard_page,
                container, false);

        // set title
        final TextView title = (TextView) rootView
                .findViewById(android.R.id.title);
        title.setText(R.string.wizard_page_calendar);

        final ListView list = (ListView) rootView
                .findViewById(android.R.id.list);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_list_item_single_choice,
                android.R.id.text1, getResources().getStringArray(
                        R.array.pref_calendar_labels));
        list.setAdapter(adapter);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setOnItemClickListener(CalendarFragment.this);

        // restore the previous selection
        if (getArguments() != null
                && getArguments().containsKey(SELECTED_CAL_INDEX)) {
            // Posting defers the check and the report until after onCreateView has returned, so
            // the list already has its adapter and rows. The stored index must lie within
            // pref_calendar_labels.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    int index = getArguments().getInt(SELECTED_CAL_INDEX);
                    list.setItemChecked(index, true);
                    mListener.onSelect(CalendarFragment.this, getArguments(),
                            true);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Needs arguments set on the fragment, since the position is written straight into that
        // Bundle.
        getArguments().putInt(SELECTED_CAL_INDEX, position);
        mListener.onSelect(CalendarFragment.this, getArguments(), true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (FragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentListener");
        }

        // Any position counts as a valid choice, so the page is blocked only until the first click
        // or restore.
        mListener.onSelect(this, getArguments(), false);
    }

    @Override
    public void onDetach() {
        mListener.onDetach(this, getArguments());
        super.onDetach();
    }

}
