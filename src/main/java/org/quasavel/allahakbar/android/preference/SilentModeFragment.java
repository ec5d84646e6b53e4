/*
 * Builds one screen of silent mode options for fajr, dhuhr, asr, maghrib and isha, and keeps their
 * enabled state in step with the stored switches. Enabled state is recomputed each time the screen
 * resumes, and after any change to the master silent mode key or to one time's silent key. Each
 * time's switch follows the master, and that time's after and for options follow the time's own
 * switch. The change listener is registered only between onResume and onPause.
 */
package org.quasavel.allahakbar.android.preference;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.iabdullah.allahakbarlite.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SilentModeFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    
    /**
     * Creates an empty screen first and then, for each time, appends a titled category followed by
     * that time's XML items, so each group appears under its own heading. Sunrise gets no group.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // fake to solve PreferenceCategory title issue
        // ---------------------------------------------
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));

        // <PreferenceCategory>
        PreferenceCategory fakeHeader = new PreferenceCategory(getActivity());
        fakeHeader.setTitle(R.string.time_fajr);
        getPreferenceScreen().addPreference(fakeHeader);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_silent_mode_time_1);
        // </PreferenceCategory>

        // <PreferenceCategory>
        fakeHeader = new PreferenceCategory(getActivity());
        fakeHeader.setTitle(R.string.time_dhuhr);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_silent_mode_time_3);
        // </PreferenceCategory>

        // <PreferenceCategory>
        fakeHeader = new PreferenceCategory(getActivity());
        fakeHeader.setTitle(R.string.time_asr);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_silent_mode_time_4);
        // </PreferenceCategory>

        // <PreferenceCategory>
        fakeHeader = new PreferenceCategory(getActivity());
        fakeHeader.setTitle(R.string.time_maghrib);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_silent_mode_time_5);
        // </PreferenceCategory>

        // <PreferenceCategory>
        fakeHeader = new PreferenceCategory(getActivity());
        fakeHeader.setTitle(R.string.time_isha);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_silent_mode_time_6);
        // </PreferenceCategory>
        
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // register callback for change pref changes
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        
        // initialize
        boolean status = getPreferenceManager().getSharedPreferences().getBoolean(getString(R.string.key_pref_silent_mode),
                false);
        // Enabled state is synced with the stored values on every resume, because changes made
        // while paused were not heard.
        updateStatus(status, PreferencesKey.SILENT_MODE_TIMES);
    }
    
    @Override
    public void onPause()
    {
        // Unregisters here so that no callbacks arrive while paused; onResume registers again.
        super.onPause();
        
        // unregister callback for pref changes
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
    /**
     * A change to the master key refreshes every time. A change to one time's own key refreshes
     * only that time's children, using that time's stored value alone. Keys are compared ignoring
     * case, and any other key is ignored.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // check the switch
        if (key.equalsIgnoreCase(getString(R.string.key_pref_silent_mode))) {
            boolean status = sharedPreferences.getBoolean(getString(R.string.key_pref_silent_mode), false);
            updateStatus(status, PreferencesKey.SILENT_MODE_TIMES);
            return;
        }
        
        // Skipping index 1 with i++ is enough because row 1 is sunrise and index 2 always exists
        // among the six rows.
        for (int i = 0; i < PreferencesKey.SILENT_MODE_TIMES.length; i++) {
            
            // don't check sunrise preference
            if( i == 1 )
                i++;
            
            // Enabled
            if (key.equalsIgnoreCase(getString(PreferencesKey.SILENT_MODE_TIMES[i][0]))) {
                boolean status = sharedPreferences.getBoolean(getString(PreferencesKey.SILENT_MODE_TIMES[i][0]), false);
                updateChildStatus(status, PreferencesKey.SILENT_MODE_TIMES[i]);
                return;
            }
        }
    }
    
    /**
     * For each time except sunrise, enables the time's switch when status is true. Its children
     * are enabled only when status and the time's stored switch are both true. For example, master
     * on and dhuhr off leaves dhuhr's switch enabled but its after and for options disabled.
     */
    private void updateStatus(boolean status, int[][] preferenceArray)
    {
        // loop through all to clear previous state
        for (int i = 0; i < preferenceArray.length; i++) {
            
            // don't check sunrise preference
            if( i == 1 )
                i++;
            
            getPreferenceScreen().findPreference(getText(preferenceArray[i][0])).setEnabled(status);
            
            // check child status
            boolean childStatus = getPreferenceManager().getSharedPreferences().getBoolean(
                    getString(preferenceArray[i][0]), false);
            updateChildStatus(status && childStatus, preferenceArray[i]);
        }
    }
    
    /**
     * Sets the enabled state of every entry after index 0 of one row, which in a silent mode row
     * are its after and for options.
     */
    private void updateChildStatus(boolean status, int[] dataArray)
    {
        // first one is the main (eg. fajr)
        // others are child (eg. fajr silent mode)
        for (int j = 1; j < dataArray.length; j++) {
            getPreferenceScreen().findPreference(getText(dataArray[j])).setEnabled(status);
        }
    }

}
