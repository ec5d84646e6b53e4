/*
 * Wizard page that lists languages with single choice, stores the chosen position in the arguments
 * under SELECTED_LANG_INDEX and switches the app's locale as soon as a row is clicked. The host
 * activity must implement FragmentListener. onAttach reports the page blocked, while a click or a
 * restored choice reports it ready. The "-" value maps back to the device's system language,
 * captured once in onCreate. After a switch the title is set again so it shows in the new
 * language.
 */
package org.quasavel.allahakbar.android.wizard.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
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

import java.util.Locale;

public class LanguageFragment extends SherlockFragment implements
        AdapterView.OnItemClickListener {
    public static String SELECTED_LANG_INDEX = "SELECTED_LANG_INDEX";

    private FragmentListener mListener;
    private Locale defaultLocale;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device's own language, which Locale.setDefault and the app's configuration leave
        // alone, so the "-" entry falls back to it even after a language was picked here before.
        this.defaultLocale = Resources.getSystem().getConfiguration().locale;
    }

    public LanguageFragment() {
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
        title.setText(R.string.wizard_page_welcome);

        final ListView list = (ListView) rootView
                .findViewById(android.R.id.list);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_list_item_single_choice,
                android.R.id.text1, getResources().getStringArray(
                        R.array.pref_language_labels));
        list.setAdapter(adapter);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setOnItemClickListener(LanguageFragment.this);

        // restore the previous selection
        if (getArguments() != null
                && getArguments().containsKey(SELECTED_LANG_INDEX)) {
            // Deferred until onCreateView has returned so the list has its rows. Restoring only
            // re-checks the row and reports ready; it does not apply the locale again.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    int index = getArguments().getInt(SELECTED_LANG_INDEX);
                    list.setItemChecked(index, true);
                    mListener.onSelect(LanguageFragment.this, getArguments(),
                            true);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

        getArguments().putInt(SELECTED_LANG_INDEX, position);
        mListener.onSelect(LanguageFragment.this, getArguments(), true);

        // default fallback
        Locale loc = new Locale(defaultLocale.getLanguage());
        // The clicked position indexes pref_language_values just as it does pref_language_labels,
        // so both arrays must keep the same order and length. For the "-" entry, loc keeps only
        // the system locale's language and drops any country part.
        String language = getResources().getStringArray(
                R.array.pref_language_values)[position];
        if (!language.equals("-")) {
            loc = new Locale(language);
        }

        // Both the JVM default and the app's resources are switched, so strings loaded after this
        // come in the new language.
        Locale.setDefault(loc);
        Configuration config = new Configuration();
        config.locale = loc;
        getResources().updateConfiguration(config, null);

        // reset title
        TextView title = (TextView) getView()
                .findViewById(android.R.id.title);
        // Views already drawn keep their old text, so the title is reloaded from resources to show
        // the newly set language.
        title.setText(R.string.wizard_page_welcome);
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

        mListener.onSelect(this, getArguments(), false);
    }

    @Override
    public void onDetach() {
        mListener.onDetach(this, getArguments());
        super.onDetach();
    }

}
