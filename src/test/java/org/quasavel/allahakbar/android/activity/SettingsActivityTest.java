/*
 * Tests the settings screen by tapping its list rows and picking dialog entries, as a user would.
 * The shared preferences are then read back. Each launch idles the main looper, so posted work has
 * run before anything is checked. The checks cover which preferences are enabled, the restart
 * after a theme change, the intents that open the sub screens, and the header list with its
 * switches and side fragments on an extra-large screen. A last test checks the Arabic texts after
 * the language preference changes.
 */
package org.quasavel.allahakbar.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.iabdullah.allahakbarlite.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quasavel.TestSupport;
import org.quasavel.allahakbar.android.preference.HeaderAdapter;
import org.quasavel.allahakbar.android.preference.NotificationsFragment;
import org.quasavel.allahakbar.android.preference.SilentModeFragment;
import org.quasavel.allahakbar.android.preference.SubSettingsActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, and the header list on an extra-large screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	/**
	 * The default shared preferences, read back to see what each choice stored.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		TestSupport.resetDatabase();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static SettingsActivity launch() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Runs the work the activity posted during setup, so summaries and enabled states are
		// final.
		shadowMainLooper().idle();
		return activity;
	}

	/** Taps the row the activity's list shows for an item (a preference or a header). */
	private static void tap(SettingsActivity activity, Object item) {
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Compares by identity, so the item must be the very object the adapter holds. getView
			// with no recycled view builds a fresh row for the click.
			if (list.getAdapter().getItem(i) == item) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				shadowMainLooper().idle();
				return;
			}
		}
		// Fails at once when the row is absent, not later at an unrelated assertion.
		throw new AssertionError("not listed: " + item);
	}

	/** Opens a list preference's dialog and picks the entry with that value. */
	private static void choose(SettingsActivity activity, int key, String value) {
		ListPreference preference = (ListPreference) activity.findPreference(activity.getString(key));
		tap(activity, preference);
		// The position comes from the preference's own entry values, so tests name stored values
		// and not list positions.
		int index = preference.findIndexOfValue(value);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
		// Lets the dialog close and the change listeners run before the caller checks anything.
		shadowMainLooper().idle();
	}

	@Test
	public void calendarOffsetOnlyForFixedHijri() {
		SettingsActivity activity = launch();
		Preference offset = activity.findPreference(activity.getString(R.string.key_calendar_diff));
		// With no calendar stored yet, the offset starts disabled.
		assertFalse(offset.isEnabled());
		choose(activity, R.string.key_calendar, "fixed_hijri");
		assertEquals("fixed_hijri", prefs.getString("calendar", null));
		assertEquals("Fixed Hijri", activity.findPreference("calendar").getSummary());
		assertTrue(offset.isEnabled());
		choose(activity, R.string.key_calendar_diff, "-1");
		assertEquals("-1", prefs.getString("calendar_diff", null));
		choose(activity, R.string.key_calendar, "umm_alqura");
		assertFalse(offset.isEnabled());

		// The rule also holds when the screen opens.
		prefs.edit().putString("calendar", "FIXED_HIJRI").commit();
		// The value is written in upper case here, so the enabled check on opening must not depend
		// on the case of the stored text.
		assertTrue(launch().findPreference("calendar_diff").isEnabled());
	}

	@Test
	public void languageFormatAndThemeAreStoredAndAThemeChangeRestarts() {
		SettingsActivity activity = launch();
		choose(activity, R.string.key_language, "en");
		choose(activity, R.string.key_time_format, "hh:mm a");
		assertEquals("en", prefs.getString("language", null));
		assertEquals("hh:mm a", prefs.getString("time_format", null));
		// Language and time format are stored without finishing the activity; only the theme
		// restarts it.
		assertFalse(activity.isFinishing());

		choose(activity, R.string.key_theme, "green");
		assertEquals("green", prefs.getString("theme", null));
		assertTrue(activity.isFinishing());
		// The restart intent names SettingsActivity itself. Building a new activity from that
		// intent shows the stored theme, found by resolving the action bar style attribute.
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());
		SettingsActivity restarted = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
		TypedValue actionBar = new TypedValue();
		restarted.getTheme().resolveAttribute(android.R.attr.actionBarStyle, actionBar, true);
		assertEquals(R.style.ActionBar_Green, actionBar.resourceId);
	}

	@Test
	public void entriesOpenTheSubScreens() {
		SettingsActivity activity = launch();
		List<String> opened = new ArrayList<String>();
		ListAdapter adapter = activity.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Only preferences that carry an intent open a sub screen; the others are skipped.
			if (item instanceof Preference && ((Preference) item).getIntent() != null) {
				tap(activity, item);
				Intent started = shadowOf(activity).getNextStartedActivity();
				assertEquals(SubSettingsActivity.class.getName(), started.getComponent().getClassName());
				opened.add(started.getAction());
			}
		}
		// The actions are in list order, so a moved entry fails this as much as a missing one.
		assertEquals(Arrays.asList("pref_display", "pref_times_adjust", "pref_notifications", "pref_silent_mode", "pref_about"), opened);
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void extraLargeScreenShowsTheHeaderList() {
		SettingsActivity activity = launch();
		assertTrue(activity.getListAdapter() instanceof HeaderAdapter);
		HeaderAdapter headers = (HeaderAdapter) activity.getListAdapter();
		// The five headers hold one entry per sub screen.
		assertEquals(5, headers.getCount());
		// The first header with a fragment opens beside the list.
		assertTrue(shown(activity) instanceof NotificationsFragment);

		// The three switch headers write their keys.
		prefs.edit().putBoolean("pref_silent_mode", true).commit();
		ListView list = activity.getListView();
		// Kept in header order; null marks a header without a switch.
		String[] keys = { null, "pref_times_adjust", "pref_notifications", "pref_silent_mode", null };
		for (int i = 0; i < keys.length; i++) {
			CompoundButton toggle = (CompoundButton) headers.getView(i, null, list).findViewById(R.id.switchWidget);
			// A switch must exist exactly where a key is listed.
			assertEquals(keys[i] != null, toggle != null);
			if (toggle != null) {
				// pref_silent_mode was stored as true above, so at least one switch must start
				// checked. Each click must then write the new state back under the same key.
				assertEquals(keys[i], prefs.getBoolean(keys[i], false), toggle.isChecked());
				toggle.performClick();
				assertEquals(keys[i], toggle.isChecked(), prefs.getBoolean(keys[i], false));
			}
		}

		// Headers 3 and 4 replace the fragment beside the list, while header 1 starts an activity
		// with its action.
		tap(activity, headers.getItem(3));
		assertTrue(shown(activity) instanceof SilentModeFragment);
		tap(activity, headers.getItem(4));
		assertEquals("1.0", ((android.preference.PreferenceFragment) shown(activity)).findPreference("pref_about_version").getSummary());
		tap(activity, headers.getItem(1));
		assertEquals("pref_times_adjust", shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void arabicShowsTheSettingsAndTheHijriEraInArabic() {
		TestSupport.afterWizard();
		prefs.edit().putString("language", "ar").putString("calendar", "hijra").commit();
		String date = ((TextView) TestSupport.launchMain().findViewById(R.id.text_time_date)).getText().toString();
		// The date on the main screen, with the Hijri calendar chosen, ends in the Arabic era
		// suffix.
		assertTrue(date, date.endsWith(" هـ"));
		SettingsActivity activity = launch();
		assertEquals("المظهر", activity.findPreference("theme").getTitle());
		assertEquals("نظام ٢٤ ساعة", activity.findPreference("time_format").getSummary());
	}

	private static Fragment shown(SettingsActivity activity) {
		// The most recently added fragment is taken as the one shown; the list must not be empty
		// here.
		List<Fragment> fragments = activity.getFragmentManager().getFragments();
		return fragments.get(fragments.size() - 1);
	}
}
