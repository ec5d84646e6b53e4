/*
 * Shows one settings sub-screen chosen by the intent action, and on most screens adds an action
 * bar switch that writes a boolean preference and enables or disables the screen's dependent
 * items. onCreate maps the action to a setup method, and each setup method loads XML preferences.
 * The setups that use a switch set showSwitch and currentKey, then ask for the options menu to be
 * rebuilt so onCreateOptionsMenu can inflate and bind the switch. update is the shared path, run
 * both at setup and on each toggle, and it uses currentKey to decide which items follow the
 * switch.
 */
package org.quasavel.allahakbar.android.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.iabdullah.allahakbarlite.R;

import org.quasavel.allahakbar.android.app.ActivityHelper;
import org.quasavel.allahakbar.android.fragment.SoundDialog;

@SuppressWarnings("deprecation")
public class SubSettingsActivity extends SherlockPreferenceActivity
{

    /**
     * Default shared preferences. This stays null when onCreate finishes early, which causes no
     * problem because showSwitch is then false and the menu never reads it.
     */
    private SharedPreferences prefs;
    /**
     * Becomes true once a setup method wants the action bar switch, and only onCreateOptionsMenu
     * reads it.
     */
    private boolean showSwitch = false;
    /**
     * Key that the action bar switch reads and writes; update also compares it against known keys
     * to choose which items to enable.
     */
    private String currentKey;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        ActivityHelper.setTheme(this);
        super.onCreate(savedInstanceState);

        // no action was set -> finish
        if (null == getIntent().getAction()) {
            // An activity started without an action has no screen to show, so it closes at once.
            finish();
        } else {
            // enable "UP" button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            prefs = PreferenceManager.getDefaultSharedPreferences(this);

            // get notifications prefs id
            String dataAction = getIntent().getAction();
            // The time number is 1-based and comes from the data string: data "3" gives time 3,
            // which means rows at index 2. It stays 0 when there is no data, and non-numeric data
            // makes parseInt throw.
            int time = 0;
            if (getIntent().getDataString() != null) {
                time = Integer.parseInt(getIntent().getDataString());
            }

            // Actions are matched against the preference key strings, ignoring case. An action
            // that matches none of them leaves an empty screen with only the up button.
            if (dataAction != null && dataAction.equalsIgnoreCase(getString(R.string.key_pref_display))) {
                setupDisplayPreference();
            } else if (dataAction != null && dataAction.equalsIgnoreCase(getString(R.string.key_pref_times_adjust))) {
                setupTimesAdjustPreference();
            } else if (dataAction != null && dataAction.equalsIgnoreCase(getString(R.string.key_pref_notifications))) {
                setupNotificationsPreference();
            } else if (dataAction != null && dataAction.equalsIgnoreCase(getString(R.string.key_pref_notifications_sub))) {
                setupSubNotificationsPreference(time);
            } else if (dataAction != null && dataAction.equalsIgnoreCase(getString(R.string.key_pref_silent_mode))) {
                setupSilentModePreference();
            }  else if (dataAction != null && dataAction.equalsIgnoreCase(getString(R.string.key_pref_silent_mode_sub))) {
                setupSubSilentModePreference(time);
            } else if (dataAction != null && dataAction.equalsIgnoreCase(getString(R.string.key_pref_plugins))) {
                setupPluginsPreference();
            } else if (dataAction != null && dataAction.equalsIgnoreCase(getString(R.string.key_pref_about))) {
                setupAboutPreference();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Only screens that set showSwitch get the switch. The menu is built again after each
        // setup calls supportInvalidateOptionsMenu, so it sees the final showSwitch and
        // currentKey.
        if (showSwitch) {
            getSupportMenuInflater().inflate(R.menu.menu_pref_switch, menu);

            // init switch
            CompoundButton switchButton = (CompoundButton) (menu.findItem(R.id.menu_switch).getActionView()
                    .findViewById(R.id.switch_button));
            // Starts from the stored value, or false when the key is absent.
            switchButton.setChecked(prefs.getBoolean(currentKey, false));

            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    SharedPreferences.Editor e = prefs.edit();
                    e.putBoolean(currentKey, isChecked);
                    // commit writes synchronously before update changes the enabled state, so the
                    // stored value and the screen agree.
                    e.commit();

                    update(isChecked);
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up button simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupDisplayPreference()
    {
        setTitle(R.string.pref_display);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_display);
    }

    private void setupTimesAdjustPreference()
    {
        setTitle(R.string.pref_times_adjust);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_times_adjustments);
        showSwitch = true;
        currentKey = getString(R.string.key_pref_times_adjust);
        // Rebuilding the menu here lets onCreateOptionsMenu see the values just set, and update
        // then applies the stored value to the five adjustment items.
        supportInvalidateOptionsMenu();
        update(getPreferenceManager().getSharedPreferences().getBoolean(currentKey, false));
    }

    private void setupNotificationsPreference()
    {
        setTitle(R.string.pref_notifications);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_notifications_phone);
        showSwitch = true;
        currentKey = getString(R.string.key_pref_notifications);
        supportInvalidateOptionsMenu();
        update(getPreferenceManager().getSharedPreferences().getBoolean(currentKey, false));
    }

    /**
     * Order matters here: update runs while the time's own switch is still on the screen, and that
     * switch is removed afterwards because the action bar switch toggles the same key.
     */
    private void setupSubNotificationsPreference(final int time)
    {
        setTitle(R.string.pref_notifications);
        // Load the preferences from an XML resource
        addPreferencesFromResource(PreferencesKey.NOTIFICATIONS_XML[time - 1]);

        showSwitch = true;
        // Entry [0] of the time's row is its own notification switch, which becomes the key of the
        // action bar switch; time 1, for example, uses the fajr row.
        currentKey = getString(PreferencesKey.NOTIFICATIONS_TIMES[time - 1][0]);
        supportInvalidateOptionsMenu();

        // custom sound
        Preference customPref = findPreference(getString(PreferencesKey.NOTIFICATIONS_TIMES[time - 1][4]));
        // A click on the sound file item opens a SoundDialog for the 0-based time index, and the
        // click is reported as handled.
        customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference)
            {

                SoundDialog dialogFragment = new SoundDialog(SubSettingsActivity.this, time - 1);
                dialogFragment.show();
                return true;
            }
        });

        // update UI
        update(getPreferenceManager().getSharedPreferences().getBoolean(currentKey, false));
        //remove master switch preference
        getPreferenceScreen().removePreference(findPreference(currentKey));
    }

    private void setupSilentModePreference()
    {
        setTitle(R.string.pref_silent_mode);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_silent_mode_phone);
        showSwitch = true;
        currentKey = getString(R.string.key_pref_silent_mode);
        supportInvalidateOptionsMenu();
        update(getPreferenceManager().getSharedPreferences().getBoolean(currentKey, false));
    }
    
    /**
     * Follows the same flow as the per-time notification screen but uses the silent mode rows, so
     * the after and for items follow the time's switch.
     */
    private void setupSubSilentModePreference(int time)
    {
        setTitle(R.string.pref_silent_mode);
        
        // Load the preferences from an XML resource
        addPreferencesFromResource(PreferencesKey.SILENT_MODE_XML[time - 1]);
        
        showSwitch = true;
        currentKey = getString(PreferencesKey.SILENT_MODE_TIMES[time - 1][0]);
        supportInvalidateOptionsMenu();
        
        // update UI
        update(getPreferenceManager().getSharedPreferences().getBoolean(currentKey, false));
        // remove master switch
        getPreferenceScreen().removePreference(findPreference(currentKey));

    }

    /**
     * Sets only the title and loads no preferences, so this screen stays empty.
     */
    private void setupPluginsPreference()
    {
        setTitle(R.string.pref_plugins);

    }

    private void setupAboutPreference()
    {
        setTitle(R.string.pref_about);
        addPreferencesFromResource(R.xml.pref_about);

        // Both summaries come from the installed package info, and any exception leaves them as
        // they were loaded from XML.
        try {
            findPreference(getString(R.string.key_pref_about_version)).setSummary(
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            // versionCode is an int, so appending an empty string turns it into text for
            // setSummary.
            findPreference(getString(R.string.key_pref_about_code)).setSummary(
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "");
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Works in two passes. The first branch enables the per-time switches on the three list
     * screens, chosen by the master key. The second pass, updateByArray, handles the per-time
     * screens: it tries the notification rows first and the silent mode rows only if none matched.
     * When currentKey is a master key, the second pass changes nothing unless that key also equals
     * a row's [0] key.
     */
    private void update(boolean enabled)
    {
        // manually specify the UI here
        // ----------------------------
        if (currentKey.equalsIgnoreCase(getString(R.string.key_pref_notifications))) {
            getPreferenceScreen().findPreference(getString(R.string.key_pref_fajr_notification)).setEnabled(enabled);
            getPreferenceScreen().findPreference(getString(R.string.key_pref_sunrise_notification)).setEnabled(enabled);
            getPreferenceScreen().findPreference(getString(R.string.key_pref_dhuhr_notification)).setEnabled(enabled);
            getPreferenceScreen().findPreference(getString(R.string.key_pref_asr_notification)).setEnabled(enabled);
            getPreferenceScreen().findPreference(getString(R.string.key_pref_maghrib_notification)).setEnabled(enabled);
            getPreferenceScreen().findPreference(getString(R.string.key_pref_isha_notification)).setEnabled(enabled);
        } 
        else if (currentKey.equalsIgnoreCase(getString(R.string.key_pref_silent_mode))) {
            // don't check sunrise preference
            
            getPreferenceScreen().findPreference(getString(R.string.key_pref_fajr_silent)).setEnabled(enabled);
            getPreferenceScreen().findPreference(getString(R.string.key_pref_dhuhr_silent)).setEnabled(enabled);
            getPreferenceScreen().findPreference(getString(R.string.key_pref_asr_silent)).setEnabled(enabled);
            getPreferenceScreen().findPreference(getString(R.string.key_pref_maghrib_silent)).setEnabled(enabled);
            getPreferenceScreen().findPreference(getString(R.string.key_pref_isha_silent)).setEnabled(enabled);
            
        }
        else if (currentKey.equalsIgnoreCase(getString(R.string.key_pref_times_adjust))) {
            // Times adjust has no sunrise item either, which matches the five-entry TIMES_ADJUST
            // array.
            getPreferenceScreen().findPreference(getString(R.string.key_pref_adjust_fajr)).setEnabled(enabled);
            getPreferenceScreen().findPreference(getString(R.string.key_pref_adjust_dhuhr)).setEnabled(enabled);
            getPreferenceScreen().findPreference(getString(R.string.key_pref_adjust_asr)).setEnabled(enabled);
            getPreferenceScreen().findPreference(getString(R.string.key_pref_adjust_maghrib)).setEnabled(enabled);
            getPreferenceScreen().findPreference(getString(R.string.key_pref_adjust_isha)).setEnabled(enabled);
        }

        // check which key
        if (!updateByArray(enabled, PreferencesKey.NOTIFICATIONS_TIMES, false))
            updateByArray(enabled, PreferencesKey.SILENT_MODE_TIMES, true);

    }

    /**
     * Enables or disables the child preferences of the time whose main key is the current key.
     *
     * @param skipSunrise
     *            If false: don't ignore Sunrise
     * @return true if the current key was found in the array
     */
    private boolean updateByArray(boolean enabled, int[][] preferencesTimes, boolean skipSunrise)
    {
        // With skipSunrise true, index 1 is skipped because the silent mode row 1 holds only 0.
        for (int i = 0; i < preferencesTimes.length; i++) {
            // manually ignore Sunrise
            if( i == 1 && skipSunrise == true )
                i += 1;
            
            // Compares currentKey with each row's main key, ignoring case. For example, with the
            // dhuhr silent key and skipSunrise true, i=0 misses, then i becomes 2 and matches.
            if (currentKey.equalsIgnoreCase(getString(preferencesTimes[i][0]))) {
                // Every entry after [0] is a child: sound, vibrate, flash and sound file for
                // notifications, or after and for in silent mode.
                for (int j = 1; j < preferencesTimes[i].length; j++) {
                    getPreferenceScreen().findPreference(getString(preferencesTimes[i][j])).setEnabled(enabled);
                }
                // Stops at the first matching row.
                return true;
            }
        }

        // Returning false tells update to try the next array.
        return false;
    }

}
