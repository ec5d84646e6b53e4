/*
 * Tests SubSettingsActivity, the single activity that shows each settings sub-screen, picking the
 * screen from the intent's action and optional data. A helper builds the activity from an action
 * string resource, finds preferences by key resource, and finds the action-bar switch that enables
 * a screen's preferences. SeekBarPreference rows are driven through their real SeekBar, so the
 * stored ints pass through the preference's own mapping. One test travels from a long press on the
 * main screen to the adjustment screen and back, checking that the saved offset moves the shown
 * Fajr time.
 */
package org.quasavel.allahakbar.android.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.iabdullah.allahakbarlite.R;

import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quasavel.TestSupport;
import org.quasavel.allahakbar.android.activity.MainActivity;
import org.quasavel.allahakbar.android.wizard.WizardActivity;
import org.quasavel.android.SeekBarPreference;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Each sub-settings screen, its action-bar switch, and the int values its bars store. */
@RunWith(RobolectricTestRunner.class)
public class SubSettingsActivityTest {
	/**
	 * The default preferences the screens write to; each test reads stored values back through
	 * this field.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// Resets the database before every test, so cities saved by one test never reach the next.
		TestSupport.resetDatabase();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static SubSettingsActivity open(int action, String data) {
		// The action is the string value of the given resource. The data, when present, is a short
		// number that selects one time's screen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication().getString(action));
		if (data != null)
			intent.setData(Uri.parse(data));
		SubSettingsActivity activity = Robolectric.buildActivity(SubSettingsActivity.class, intent).setup().get();
		// Runs the work the activity posts during setup before any assertion reads the screen.
		shadowMainLooper().idle();
		return activity;
	}

	private static Preference find(SubSettingsActivity activity, int key) {
		return activity.findPreference(activity.getString(key));
	}

	/** The action-bar switch, or null when the screen has none. */
	private static CompoundButton actionBarSwitch(SubSettingsActivity activity) {
		return (CompoundButton) activity.getWindow().getDecorView().findViewById(R.id.switch_button);
	}

	/** Moves a SeekBarPreference's bar to a value, in the row the screen's list shows for it. */
	private static TextView slide(SubSettingsActivity activity, int key, int progress) {
		// Passing a null convertView builds a fresh row for the preference, holding the bar and
		// its value label.
		View row = find(activity, key).getView(null, activity.getListView());
		ViewGroup container = (ViewGroup) row.findViewById(org.quasavel.android.R.id.seekBarPrefBarContainer);
		((SeekBar) container.getChildAt(0)).setProgress(progress);
		return (TextView) row.findViewById(org.quasavel.android.R.id.seekBarPrefValue);
	}

	@Test
	public void eachActionOpensItsScreen() {
		// action, data, title, a preference the screen holds (0: none), whether it has the switch
		Object[][] screens = {
				{ R.string.key_pref_display, null, R.string.pref_display, R.string.key_pref_display_sunrise, false },
				{ R.string.key_pref_times_adjust, null, R.string.pref_times_adjust, R.string.key_pref_adjust_isha, true },
				{ R.string.key_pref_notifications, null, R.string.pref_notifications, R.string.key_pref_isha_notification, true },
				{ R.string.key_pref_notifications_sub, "3", R.string.pref_notifications, R.string.key_pref_dhuhr_sound_file, true },
				{ R.string.key_pref_silent_mode, null, R.string.pref_silent_mode, R.string.key_pref_maghrib_silent, true },
				{ R.string.key_pref_silent_mode_sub, "6", R.string.pref_silent_mode, R.string.key_pref_isha_silent_for, true },
				{ R.string.key_pref_plugins, null, R.string.pref_plugins, 0, false },
				{ R.string.key_pref_about, null, R.string.pref_about, R.string.key_pref_about_version, false } };
		for (Object[] screen : screens) {
			SubSettingsActivity activity = open((Integer) screen[0], (String) screen[1]);
			assertEquals(activity.getString((Integer) screen[2]), activity.getTitle().toString());
			// A 0 in the fourth column marks a screen that has no preference to look up.
			if ((Integer) screen[3] != 0)
				assertNotNull(find(activity, (Integer) screen[3]));
			// The action's resource id is used as the failure message, so a failing row names its
			// screen.
			assertEquals(screen[0].toString(), screen[4], actionBarSwitch(activity) != null);
		}
		assertEquals("1.0", find(open(R.string.key_pref_about, null), R.string.key_pref_about_version).getSummary());
		// A screen without an action has nothing to show.
		assertTrue(Robolectric.buildActivity(SubSettingsActivity.class, new Intent()).create().get().isFinishing());
	}

	/** Fajr's card as the main screen shows it. */
	private static View fajrCard(MainActivity main) {
		ListView list = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(android.R.id.list);
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		// Guards the header offset: the first card after the headers must be labelled Fajr.
		assertEquals(main.getString(R.string.time_fajr), ((TextView) row.findViewById(R.id.text_time_name)).getText().toString());
		return row;
	}

	private static String shownFajr(MainActivity main) {
		return ((TextView) fajrCard(main).findViewById(R.id.text_time_value)).getText().toString();
	}

	@Test
	public void fajrAdjustmentMovesFajrOnTheMainScreenItCameFrom() throws Exception {
		TestSupport.saveCity("Makkah", 21.4225, 39.8262, "Asia/Riyadh", 1, 0);
		prefs.edit().putBoolean(WizardActivity.WIZARD_COPLETED, true).putString("time_format", "HH:mm").commit();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		shadowMainLooper().idle();
		String before = shownFajr(main.get());
		// A long press on Fajr's time opens the times adjustment.
		fajrCard(main.get()).findViewById(R.id.text_time_value).performLongClick();
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		// The main activity is paused and stopped, as it would be when another activity covers it.
		// It is later restarted rather than rebuilt.
		main.pause().stop();

		SubSettingsActivity activity = Robolectric.buildActivity(SubSettingsActivity.class, started).setup().get();
		shadowMainLooper().idle();
		Preference fajr = find(activity, R.string.key_pref_adjust_fajr);
		assertTrue(fajr instanceof SeekBarPreference);
		// The bars follow the action-bar switch, which is off until turned on.
		assertFalse(fajr.isEnabled());
		actionBarSwitch(activity).performClick();
		assertTrue(prefs.getBoolean(activity.getString(R.string.key_pref_times_adjust), false));
		assertTrue(fajr.isEnabled());

		// The bar runs from -30 to +30 minutes.
		assertEquals("5", slide(activity, R.string.key_pref_adjust_fajr, 35).getText().toString());
		assertEquals(5, prefs.getInt(activity.getString(R.string.key_pref_adjust_fajr), 0));
		assertEquals("-30", slide(activity, R.string.key_pref_adjust_isha, 0).getText().toString());
		assertEquals(-30, prefs.getInt(activity.getString(R.string.key_pref_adjust_isha), 0));

		// Back: the same main screen comes back.
		activity.onBackPressed();
		// Restarting and resuming the same activity refreshes its times with the new offset.
		main.restart().resume();
		shadowMainLooper().idle();
		SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
		// 5 minutes is 300000 ms. Both strings are parsed by the same format, so only the minute
		// difference counts.
		assertEquals(5 * 60000, hhmm.parse(shownFajr(main.get())).getTime() - hhmm.parse(before).getTime());
	}

	@Test
	public void oneTimesScreensFollowTheirSwitch() {
		// The notifications list opens one time's screen by its number.
		SubSettingsActivity list = open(R.string.key_pref_notifications, null);
		actionBarSwitch(list).performClick();
		Preference dhuhr = find(list, R.string.key_pref_dhuhr_notification);
		assertTrue(dhuhr.isEnabled());
		ListView listView = list.getListView();
		// The row is found by the identity of the Preference object, because list positions can
		// also hold other rows.
		for (int i = 0; i < listView.getAdapter().getCount(); i++)
			if (listView.getAdapter().getItem(i) == dhuhr)
				listView.performItemClick(null, i, i);
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(SubSettingsActivity.class.getName(), started.getComponent().getClassName());
		// The started intent reuses SubSettingsActivity, with the sub-screen action and the time's
		// number as data.
		assertEquals("pref_notifications_sub", started.getAction());
		assertEquals("3", started.getDataString());

		// Its own switch moves to the action bar and gates sound, vibrate, flash and the file.
		SubSettingsActivity time = Robolectric.buildActivity(SubSettingsActivity.class, started).setup().get();
		shadowMainLooper().idle();
		// On a single time's screen, that time's notification switch is not in the list; the
		// action-bar switch does its job.
		assertNull(find(time, R.string.key_pref_dhuhr_notification));
		assertFalse(find(time, R.string.key_pref_dhuhr_vibrate).isEnabled());
		actionBarSwitch(time).performClick();
		assertTrue(prefs.getBoolean("pref_dhuhr_notification", false));
		assertTrue(find(time, R.string.key_pref_dhuhr_vibrate).isEnabled());
		assertTrue(find(time, R.string.key_pref_dhuhr_sound_file).isEnabled());

		// Silent mode of Isha (sunrise has none, so the rows shift): minutes stored as ints.
		SubSettingsActivity silent = open(R.string.key_pref_silent_mode_sub, "6");
		assertNull(find(silent, R.string.key_pref_isha_silent));
		assertFalse(find(silent, R.string.key_pref_isha_silent_after).isEnabled());
		actionBarSwitch(silent).performClick();
		assertTrue(prefs.getBoolean("pref_isha_silent", false));
		assertTrue(find(silent, R.string.key_pref_isha_silent_for).isEnabled());
		slide(silent, R.string.key_pref_isha_silent_after, 10);
		slide(silent, R.string.key_pref_isha_silent_for, 25);
		// These bars store the progress as is, unlike the adjustment bars, which subtract 30.
		assertEquals(10, prefs.getInt("pref_isha_silent_after", 0));
		assertEquals(25, prefs.getInt("pref_isha_silent_for", 0));
		// A new screen shows the stored value.
		assertEquals("25", slide(open(R.string.key_pref_silent_mode_sub, "6"), R.string.key_pref_isha_silent_for, 25).getText().toString());
	}
}
