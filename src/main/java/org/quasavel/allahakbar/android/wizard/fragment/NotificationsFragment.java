/*
 * Wizard page where several time labels can be checked, each choice kept in the arguments as a
 * boolean under "time_" plus its row position. Unlike the single-choice pages, it reports itself
 * ready to proceed on attach, so no selection is needed. The host activity must implement
 * FragmentListener, and detach hands the arguments back through onDetach.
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

public class NotificationsFragment extends SherlockFragment implements
        AdapterView.OnItemClickListener {

    private FragmentListener mListener;

    public NotificationsFragment() {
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
        title.setText(R.string.wizard_page_notifications);

        // set up list view
        final ListView list = (ListView) rootView
                .findViewById(android.R.id.list);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_list_item_multiple_choice,
                android.R.id.text1, getResources().getStringArray(
                        R.array.times_label));
        list.setAdapter(adapter);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setOnItemClickListener(NotificationsFragment.this);

        // restore the previous selection
        if (getArguments() != null) {
            // Deferred until onCreateView has returned. Each row i is checked only if "time_i" is
            // present and true, so time_0 and time_2 both true check rows 0 and 2. Keys beyond the
            // length of times_label are ignored.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < getResources().getStringArray(
                            R.array.times_label).length; i++) {
                        if (getArguments().containsKey("time_" + i)
                                && getArguments().getBoolean("time_" + i)) {
                            list.setItemChecked(i, true);
                        }
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Toggles the stored value rather than reading the list's checked state. A missing key
        // reads as false, so the first click stores true and a second stores false. The stored
        // value stays in step with the row's check because both flip on each click.
        getArguments().putBoolean("time_" + position,
                !getArguments().getBoolean("time_" + position));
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

        mListener.onSelect(this, getArguments(), true);
    }

    @Override
    public void onDetach() {
        mListener.onDetach(this, getArguments());
        super.onDetach();
    }

}
