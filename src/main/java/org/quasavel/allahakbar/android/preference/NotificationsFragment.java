/*
 * Builds the notification settings screen in code: for each of six prayer times it adds a category
 * title and then that time's preferences from XML. Each row of PreferencesKey.NOTIFICATIONS_TIMES
 * is one time: index 0 is its on/off key, index 4 its sound file key, and every index from 1 up a
 * child preference ruled by that switch. Clicking a time's sound file preference opens a
 * SoundDialog for it, except for sunrise at index 1. While resumed it listens to preference
 * changes and keeps enabled states in step: the global notifications switch rules every time
 * switch, and each time switch rules its own children.
 */
package org.quasavel.allahakbar.android.preference;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.iabdullah.allahakbarlite.R;

import org.quasavel.allahakbar.android.fragment.SoundDialog;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NotificationsFragment extends PreferenceFragment  implements SharedPreferences.OnSharedPreferenceChangeListener{

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Starts from an empty screen, so each later addPreferencesFromResource appends to it in
        // this order.
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
        
        setPreferenceScreen(root);
        
        // Fajr
        PreferenceCategory fakeHeader = new PreferenceCategory(getActivity());
        fakeHeader.setTitle(R.string.time_fajr);
        getPreferenceScreen().addPreference(fakeHeader);
        
        // Load the notification preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_notifications_time_1);
        
        // Sunrise
        fakeHeader = new PreferenceCategory(getActivity());
        fakeHeader.setTitle(R.string.time_sunrise);
        getPreferenceScreen().addPreference(fakeHeader);
        
        // Load the notification preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_notifications_time_2);
        
        // Dhuhr
        fakeHeader = new PreferenceCategory(getActivity());
        fakeHeader.setTitle(R.string.time_dhuhr);
        getPreferenceScreen().addPreference(fakeHeader);
        
        // Load the notification preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_notifications_time_3);
        
        // Asr
        fakeHeader = new PreferenceCategory(getActivity());
        fakeHeader.setTitle(R.string.time_asr);
        getPreferenceScreen().addPreference(fakeHeader);
        
        // Load the notification preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_notifications_time_4);
        
        // maghrib
        fakeHeader = new PreferenceCategory(getActivity());
        fakeHeader.setTitle(R.string.time_maghrib);
        getPreferenceScreen().addPreference(fakeHeader);
        
        // Load the notification preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_notifications_time_5);
        
        // isha
        fakeHeader = new PreferenceCategory(getActivity());
        fakeHeader.setTitle(R.string.time_isha);
        getPreferenceScreen().addPreference(fakeHeader);
        
        // Load the notification preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_notifications_time_6);
        
        // Set Dialog boxes for Each Custom preferences
        for (int i = 0 ; i < PreferencesKey.NOTIFICATIONS_TIMES.length; i++) {
        	
        	// Skip sunrise
        	if (i == 1) continue;
        	
        	// Index 4 of the row is the sound file key; sunrise is skipped just above, so it gets
        	// no dialog.
        	Preference customPref = findPreference(getString(PreferencesKey.NOTIFICATIONS_TIMES[i][4]));
        	                
        	// One dialog per time, made once; it re-reads the saved path each time it is shown.
        	final SoundDialog dialogFragment = new SoundDialog(getActivity(), i);
        	
        	customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        		
        		@Override
        		public boolean onPreferenceClick(Preference preference) {
        			dialogFragment.show();
        			
        			// Returning true marks the click as handled.
        			return true;
        		}
			});
        }
        
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // Listen for change of preferences
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener( this );
        
        // A missing key counts as disabled.
        boolean isEnabled = getPreferenceManager().getSharedPreferences().getBoolean(getString(R.string.key_pref_notifications), false);
        
        updateStatus(isEnabled, PreferencesKey.NOTIFICATIONS_TIMES);
    }

    @Override
    public void onPause() {
        super.onPause();
        
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
		boolean isEnabled;
		
		// The global switch changed: every time is recomputed. Turning it off disables every time
		// switch and every child.
		if (key.equalsIgnoreCase(getString(R.string.key_pref_notifications))) {
			isEnabled = sharedPreferences.getBoolean(getString(R.string.key_pref_notifications), false);
			updateStatus(isEnabled, PreferencesKey.NOTIFICATIONS_TIMES);
			
		} else {
			
			// lookup for right index
			for (int i = 0 ; i < PreferencesKey.NOTIFICATIONS_TIMES.length; i++) {

				// A per-time switch changed: only that time's children are updated, and the loop
				// stops at the first match.
				if (key.equalsIgnoreCase(getString(PreferencesKey.NOTIFICATIONS_TIMES[i][0]))) {
					
					isEnabled = sharedPreferences.getBoolean(getString(PreferencesKey.NOTIFICATIONS_TIMES[i][0]), false);
					updateChildStatus(isEnabled, PreferencesKey.NOTIFICATIONS_TIMES[i]);
					
					return;
				}
				
			}
		}
	}
	
	
	private void updateStatus(boolean isEnabled, int  TIMES[][]) {
		
		boolean isChildEnabled;
		
		// Override with global settings
		for (int i = 0 ; i < TIMES.length; i++) {

			// A time switch depends only on the global value, while its children need both. Global
			// on and Fajr off leave Fajr's switch enabled and its children disabled.
			getPreferenceScreen().findPreference(getText(TIMES[i][0])).setEnabled(isEnabled);
						
			isChildEnabled = getPreferenceManager().getSharedPreferences().getBoolean(getString(TIMES[i][0]), false);
			
			updateChildStatus(isEnabled && isChildEnabled, TIMES[i]);

		}
	}
	
	private void updateChildStatus(boolean isEnabled, int  TIME[]) {

		// Starts at 1 to skip the switch key at index 0.
		for (int j = 1 ; j < TIME.length; j++) {
			getPreferenceScreen().findPreference(getText(TIME[j])).setEnabled(isEnabled);
		}
	}
		
}
