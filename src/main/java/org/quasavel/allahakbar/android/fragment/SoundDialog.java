/*
 * Shows a dialog for choosing the notification sound file of one prayer time. timeId selects a row
 * of PreferencesKey.NOTIFICATIONS_TIMES, and index 4 of that row names the preference that is
 * saved. The pick button clears a temporary key, TEMP_FILE_LOC_HOLDER plus timeId, opens
 * FilePickerActivity, and listens for preference changes; when that key is written, the dialog
 * shows the path and keeps it in FILE_PATH. Save writes FILE_PATH to the real preference and
 * Cancel discards it, with "-" meaning the default sound throughout.
 */
package org.quasavel.allahakbar.android.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.iabdullah.allahakbarlite.R;

import java.util.ArrayList;

import org.quasavel.allahakbar.android.activity.FilePickerActivity;
import org.quasavel.allahakbar.android.preference.PreferencesKey;

public class SoundDialog implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Pending choice, with "-" meaning the default sound; it reaches the preferences only when
	 * Save is pressed.
	 */
	private String FILE_PATH = "-";
	private Context mParent;
	private TextView filePathText;
	private SharedPreferences prefs;
	
	/**
	 * Prefix of the temporary key. For time id 3 the watched key is "TEMP_FILE_LOC_HOLDER3".
	 */
	public static final String TEMP_FILE_LOC_HOLDER = "TEMP_FILE_LOC_HOLDER";
	private int mTimeId;
	
	boolean isListenerRegistered = false;
	
	public SoundDialog(Context context, int timeId) {
		mParent = context;
		mTimeId = timeId;
	}
			
	public void show() {
		prefs = PreferenceManager.getDefaultSharedPreferences(mParent);

		// Re-read on every show, so reopening the dialog shows the last saved value and drops any
		// unsaved choice.
		FILE_PATH = prefs.getString(mParent.getString(PreferencesKey.NOTIFICATIONS_TIMES[mTimeId][4]), "-");

		LayoutInflater inflater = (LayoutInflater) mParent .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View frameView = inflater.inflate(R.layout.activity_sound_picker, null);
       
        filePathText  = (TextView) frameView.findViewById(R.id.file_path);
        
        if (FILE_PATH.equals("-")) {
        	filePathText.setText(R.string.pref_notification_default_sound_file);
        } else {
        	filePathText.setText(FILE_PATH);
        }
        
        Button pickButton = (Button) frameView.findViewById(R.id.pick_button);
		pickButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mParent, FilePickerActivity.class);
				ArrayList<String> extensions = new ArrayList<String>();

				extensions.add(".mp3");
				extensions.add(".m4a");
				extensions.add(".wav");
				extensions.add(".ogg");
		        
				intent.putExtra("accepted_file_extensions", extensions);
				intent.putExtra("TIME_ID", mTimeId);
				// Cleared first, so that the same path picked again is a change the listener hears.
				unregisterListener();
				// Committed while the listener is unregistered, so the removal itself doesn't fire
				// onSharedPreferenceChanged.
				prefs.edit().remove(TEMP_FILE_LOC_HOLDER + mTimeId).commit();
				
				mParent.startActivity(intent);
				// startActivity returns at once, so the listener is active for as long as the
				// picker is open.
				registerListener();
			}
		});
		
		 Button resetButton = (Button) frameView.findViewById(R.id.reset_button);
		 resetButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the pending value is reset; the saved preference keeps its value unless
				// Save is pressed.
				FILE_PATH = "-";
				filePathText.setText(R.string.pref_notification_default_sound_file);
			}
		});
		
        // Prepare Dialog Box
		AlertDialog.Builder builder = new AlertDialog.Builder(mParent);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(R.string.pref_notification_sound_file);
		builder.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				
				// Saving "-" brings back the default sound for this time.
				prefs.edit().putString(mParent.getString(PreferencesKey.NOTIFICATIONS_TIMES[mTimeId][4]), FILE_PATH).commit();				
				dialog.dismiss();
				unregisterListener();
			}
		});
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				unregisterListener();
			}
		});
        
        
        builder.setView(frameView);
        builder.create().show();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The match ignores case. With timeId 2, only "TEMP_FILE_LOC_HOLDER2" is acted on.
		if (key.equalsIgnoreCase(TEMP_FILE_LOC_HOLDER + mTimeId)) {
			filePathText.setText(sharedPreferences.getString(key, mParent.getString(R.string.pref_notification_default_sound_file)));
			// If the key has no value, the label falls back to the default text and FILE_PATH to
			// "-".
			FILE_PATH = sharedPreferences.getString(key, "-");
			 // One pick per registration: the listener stops after the first matching change.
			 unregisterListener();
		}
	}
	
	private void registerListener() {
		// Uses the same default preferences as the prefs field, so it hears the writes made
		// through that store.
		PreferenceManager.getDefaultSharedPreferences(mParent).registerOnSharedPreferenceChangeListener(this);	  
	    isListenerRegistered = true;
	}
	
	private void unregisterListener() {
		PreferenceManager.getDefaultSharedPreferences(mParent).unregisterOnSharedPreferenceChangeListener(this);	  
		isListenerRegistered = false;
	}


}
