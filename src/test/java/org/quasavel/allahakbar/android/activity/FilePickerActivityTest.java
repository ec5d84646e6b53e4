/*
 * Robolectric tests that open Fajr's notification settings, open the sound dialog from its
 * sound-file preference, start FilePickerActivity from the dialog's pick button, and drive the
 * picker over files made in external storage. The picked path must reach both the dialog's text
 * and a temporary preference before Save copies it to pref_fajr_sound_file. A repeated pick of the
 * same file must behave like a first one.
 */
package org.quasavel.allahakbar.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.iabdullah.allahakbarlite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quasavel.TestSupport;
import org.quasavel.allahakbar.android.fragment.SoundDialog;
import org.quasavel.allahakbar.android.preference.SubSettingsActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A time's sound file chosen through SoundDialog and FilePickerActivity. */
@RunWith(RobolectricTestRunner.class)
public class FilePickerActivityTest {
	private SharedPreferences prefs;
	private File adhan;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		File storage = Environment.getExternalStorageDirectory();
		File folder = new File(storage, "Adhan");
		// mkdirs is false when the folder is left over from an earlier run, so an existing
		// directory also passes; the same holds for createNewFile below.
		assertTrue(folder.mkdirs() || folder.isDirectory());
		adhan = new File(folder, "fajr.MP3");
		// Creates a sound in a folder with an upper-case extension, a sound at the root, and a
		// text file and an image, which the expected lists show the picker hides.
		for (File file : new File[] { adhan, new File(storage, "beep.ogg"), new File(storage, "notes.txt"), new File(folder, "cover.jpg") })
			assertTrue(file.createNewFile() || file.isFile());
	}

	private static List<String> shown(ListView list) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(adapter.getItem(i).toString());
		return names;
	}

	private static void tap(ListView list, String name) {
		int position = shown(list).indexOf(name);
		// getView builds the row for the click, and the position also serves as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Fajr's notification screen, switched on. */
	private static SubSettingsActivity fajrSettings() {
		Intent fajr = new Intent("pref_notifications_sub").setData(Uri.parse("1"));
		SubSettingsActivity settings = Robolectric.buildActivity(SubSettingsActivity.class, fajr).setup().get();
		shadowMainLooper().idle();
		// Clicking the switch turns Fajr's notifications on before the sound preference is used.
		settings.getWindow().getDecorView().findViewById(R.id.switch_button).performClick();
		return settings;
	}

	/** Opens the sound dialog from Fajr's sound-file preference. */
	private static AlertDialog soundDialog(SubSettingsActivity settings) {
		ListView list = settings.getListView();
		// Preferences are matched by identity with the adapter's items, and every match is
		// clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == settings.findPreference("pref_fajr_sound_file"))
				list.performItemClick(null, i, i);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Picks Adhan/fajr.MP3 in the picker the dialog's button starts. */
	private static void pickAdhan(SubSettingsActivity settings, AlertDialog dialog) {
		dialog.findViewById(R.id.pick_button).performClick();
		// The picker is built from the intent the pick button started, as the system would launch
		// it.
		FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		tap(picker.getListView(), "Adhan/");
		tap(picker.getListView(), "fajr.MP3");
	}

	@Test
	public void pickedSoundIsStoredForItsTime() {
		SubSettingsActivity settings = fajrSettings();
		AlertDialog dialog = soundDialog(settings);
		TextView path = (TextView) dialog.findViewById(R.id.file_path);
		// With no file chosen yet, the dialog shows its default text.
		assertEquals("Default sound", path.getText().toString());
		dialog.findViewById(R.id.pick_button).performClick();
		Intent pick = shadowOf(settings).getNextStartedActivity();
		assertEquals(FilePickerActivity.class.getName(), pick.getComponent().getClassName());

		// Folders first, then the accepted sounds only; into a folder and back up; back at the root leaves.
		FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
		assertEquals(Arrays.asList("Adhan/", "beep.ogg"), shown(picker.getListView()));
		tap(picker.getListView(), "Adhan/");
		assertEquals(Arrays.asList("fajr.MP3"), shown(picker.getListView()));
		picker.onBackPressed();
		assertFalse(picker.isFinishing());
		assertEquals(Arrays.asList("Adhan/", "beep.ogg"), shown(picker.getListView()));
		picker.onBackPressed();
		assertTrue(picker.isFinishing());

		// A pick stores the path where the dialog waits for it, and Save keeps it for Fajr.
		picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
		tap(picker.getListView(), "Adhan/");
		tap(picker.getListView(), "fajr.MP3");
		assertTrue(picker.isFinishing());
		// The temporary key is TEMP_FILE_LOC_HOLDER followed by 0, the suffix this Fajr dialog
		// reads.
		assertEquals(adhan.getAbsolutePath(), prefs.getString(SoundDialog.TEMP_FILE_LOC_HOLDER + 0, null));
		// The open dialog shows the new path without being reopened.
		assertEquals(adhan.getAbsolutePath(), path.getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowMainLooper().idle();
		assertEquals(adhan.getAbsolutePath(), prefs.getString("pref_fajr_sound_file", null));
	}

	@Test
	public void theSameFilePickedAgainIsShownAndSaved() {
		SubSettingsActivity settings = fajrSettings();
		AlertDialog dialog = soundDialog(settings);
		pickAdhan(settings, dialog);
		// Cancel closes the dialog after a pick; the dialog is then opened anew from the
		// preference.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowMainLooper().idle();

		dialog = soundDialog(settings);
		pickAdhan(settings, dialog);
		// Picking the path already held still updates the shown text.
		assertEquals(adhan.getAbsolutePath(), ((TextView) dialog.findViewById(R.id.file_path)).getText().toString());
		// After reset, the same path is picked a third time and must still be the one Save stores.
		dialog.findViewById(R.id.reset_button).performClick();
		pickAdhan(settings, dialog);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowMainLooper().idle();
		assertEquals(adhan.getAbsolutePath(), prefs.getString("pref_fajr_sound_file", null));
	}
}
