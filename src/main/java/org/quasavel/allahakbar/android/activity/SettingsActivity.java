package org.quasavel.allahakbar.android.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.KeyEvent;
import android.widget.ListAdapter;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.iabdullah.allahakbarlite.R;

import java.util.ArrayList;
import java.util.List;

import org.quasavel.allahakbar.android.app.ActivityHelper;
import org.quasavel.allahakbar.android.preference.HeaderAdapter;

/**
 * On Android 3.0+ with an extra-large screen, this shows the multi-pane header UI. Otherwise it
 * shows a single preference screen from pref_holder.
 */
public class SettingsActivity extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final boolean ALWAYS_SIMPLE_PREFS = false;
	private List<Header> mHeaders;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityHelper.setTheme(this);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setupSimplePreferencesScreen();
	}

	@Override
	protected void onResume() {
		ActivityHelper.Localize(this);
		setTitle(R.string.menu_settings);
		super.onResume();
		if (isSimplePreferences(this)) {
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
			// calendar_diff is enabled only when the calendar value equals "fixed_hijri", ignoring
			// case. An unset value falls back to "gergorian", which leaves it disabled. The
			// listener is registered only in simple mode, matching onPause.
			getPreferenceScreen().findPreference(getString(R.string.key_calendar_diff)).setEnabled(
					getPreferenceManager().getSharedPreferences().getString(getString(R.string.key_calendar),
							"gergorian").equalsIgnoreCase("fixed_hijri"));
		}
		if (getListAdapter() instanceof HeaderAdapter) {
			((HeaderAdapter) getListAdapter()).resume();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Same condition as the registration in onResume, so the listener is removed exactly when
		// it was added.
		if (isSimplePreferences(this)) {
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}
		if (getListAdapter() instanceof HeaderAdapter) {
			((HeaderAdapter) getListAdapter()).pause();
		}
	}

	@Override
	public void setListAdapter(ListAdapter adapter) {
		if (isSimplePreferences(this)) {
			super.setListAdapter(adapter);
		} else {

			// wrap the headers in a custom adapter that also handles item clicks

			if (mHeaders == null) {
				mHeaders = new ArrayList<PreferenceActivity.Header>();
				int len = adapter.getCount();
				for (int i = 0; i < len; i++) {
					mHeaders.add((Header) adapter.getItem(i));
				}
			}
			// The current item click listener is handed to the adapter before the adapter replaces
			// it.
			HeaderAdapter mHeaderAdapter = new HeaderAdapter(this, mHeaders, getListView().getOnItemClickListener());
			getListView().setOnItemClickListener(mHeaderAdapter);
			super.setListAdapter(mHeaderAdapter);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				// This ID represents the Home or Up button. In the case of this
				// activity, the
				// Up button is shown. Use NavUtils to allow users
				// to navigate up one level in the application structure.
				NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class));
				retval = true;
				break;
		}
		return retval ? true : super.onOptionsItemSelected(item);

	}

	@Override
    public boolean onKeyDown( final int keyCode, final KeyEvent event )
    {
        // When we hit the back button return to Main Activity
        final boolean result;
        // Back always goes up to MainActivity instead of the previous activity in the back stack.
        if ( keyCode == KeyEvent.KEYCODE_BACK )
        {
            result = true;
            NavUtils.navigateUpTo( this, new Intent( this, MainActivity.class ) );
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
	
	/**
	 * Shows the simplified settings UI if the device configuration dictates that a simplified, single-pane UI should be shown.
	 */
	@SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
		if (!isSimplePreferences(this)) {
			return;
		}

		// In the simplified UI, fragments are not used at all and we instead
		// use the older PreferenceActivity APIs.

		addPreferencesFromResource(R.xml.pref_holder);

		// Bind the summaries of the list preferences to their values. When
		// their values change, their summaries are updated to reflect the new value.
		
		bindPreferenceSummaryToValue(findPreference(getText(R.string.key_language)));
		bindPreferenceSummaryToValue(findPreference(getText(R.string.key_time_format)));
		bindPreferenceSummaryToValue(findPreference(getText(R.string.key_calendar)));
		bindPreferenceSummaryToValue(findPreference(getText(R.string.key_theme)));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isMultiPane() {
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}

	/**
	 * Helper method to determine if the device has an extra-large screen. For example, 10" tablets are extra-large.
	 */
	public static boolean isXLargeTablet(Context context) {
		// Masks out the size bits, so extra-large or any larger size value counts.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Determines whether the simplified settings UI should be shown. This is true for devices running Android older than 3.0
	 * and for devices without an extra-large screen; only extra-large screens (e.g. 10" tablets) get the multi-pane headers UI.
	 */
	public static boolean isSimplePreferences(Context context) {
		// True on pre-3.0 devices or screens that aren't extra-large. onCreate, onResume, onPause
		// and the header code all branch on this.
		return ALWAYS_SIMPLE_PREFS || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !isXLargeTablet(context);
	}

	/**
	 * A preference value change listener that updates the preference's summary to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct entry from the
				// display entries list.
				ListPreference listPreference = (ListPreference) preference;
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

			} else {
				// For all other preferences (e.g. edit text), set the summary
				// to the value's simple string representation.
				preference.setSummary(stringValue);
			}
			// Returning true lets the new value be saved.
			return true;
		}
	};

	/**
	 * Binds a preference's summary to its value. More specifically, when the preference's value is changed, its summary (line of text
	 * below the preference title) is updated to reflect the value. The summary is also immediately updated upon calling this method.
	 * The exact display format is dependent on the type of preference.
	 * 
	 * @see {@link #sBindPreferenceSummaryToValueListener}
	 */
	@SuppressWarnings("deprecation")
	public static void bindPreferenceSummaryToValue(Preference preference) {
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		// Trigger the listener immediately with the preference's
		// current value.
		sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
				PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
	}

	/**
	 * {@inheritDoc}
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBuildHeaders(List<Header> target) {
		// In simple mode no headers are built, and the single screen is added in onPostCreate
		// instead.
		if (!isSimplePreferences(this)) {
			loadHeadersFromResource(R.xml.pref_headers, target);
			mHeaders = target;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The theme is applied in onCreate, so a theme change restarts this activity to show it.
		if (key.equalsIgnoreCase(getString(R.string.key_theme))) {
			finish();
			Intent intent = new Intent(SettingsActivity.this, getClass());
			startActivity(intent);
		} else if(key.equalsIgnoreCase(getString(R.string.key_calendar))) {
			// Same enable rule as in onResume, applied when the calendar value changes.
			getPreferenceScreen().findPreference(getString(R.string.key_calendar_diff)).setEnabled(sharedPreferences.getString(key, "gergorian").equalsIgnoreCase("fixed_hijri"));
		}

	}
	
	
}
