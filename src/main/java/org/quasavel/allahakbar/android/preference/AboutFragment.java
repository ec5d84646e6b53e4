/*
 * Shows the about screen from XML and fills in two entries' summaries with the installed package's
 * version name and version code. Any exception while doing so, such as a key that the XML doesn't
 * define, is swallowed, and the summaries then stay as the XML sets them.
 */
package org.quasavel.allahakbar.android.preference;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.iabdullah.allahakbarlite.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AboutFragment extends PreferenceFragment {

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Load the about preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_about);
        
        // Version
        try {
        	findPreference(getString(R.string.key_pref_about_version)).setSummary( getActivity().getPackageManager().getPackageInfo( getActivity().getPackageName(), 0).versionName);
        	// versionCode is an int, so it is turned into a string before display.
        	findPreference(getString(R.string.key_pref_about_code)).setSummary( String.valueOf(getActivity().getPackageManager().getPackageInfo( getActivity().getPackageName(), 0).versionCode));
        } catch (Exception e) {
        	// Ignore
        }
    }
}
