package org.quasavel.allahakbar.android.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.quasavel.allahakbar.android.app.ActivityHelper;
import org.quasavel.allahakbar.android.fragment.SoundDialog;

/**
 * Lists the folders and the files with an accepted extension ("accepted_file_extensions") of the
 * device's storage. A folder opens on a tap and back goes up to its parent, until the storage
 * root. A tapped file's path is stored in the preference SoundDialog.TEMP_FILE_LOC_HOLDER +
 * TIME_ID, where SoundDialog waits for it, and the picker finishes.
 */
public class FilePickerActivity extends ListActivity {
	private File mRoot;
	private File mDirectory;
	private ArrayList<String> mExtensions;
	private int mTimeId;
	/** The listed folders, then the listed files, in the order shown. */
	private final List<File> mFiles = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityHelper.setTheme(this);
		super.onCreate(savedInstanceState);

		mExtensions = getIntent().getStringArrayListExtra("accepted_file_extensions");
		mTimeId = getIntent().getIntExtra("TIME_ID", 0);
		mRoot = Environment.getExternalStorageDirectory();
		showDirectory(mRoot);
	}

	private void showDirectory(File directory) {
		mDirectory = directory;
		setTitle(directory.getPath());

		mFiles.clear();
		File[] files = directory.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isDirectory()) {
					mFiles.add(file);
				}
			}
			for (File file : files) {
				if (file.isFile() && isAccepted(file.getName())) {
					mFiles.add(file);
				}
			}
		}

		List<String> names = new ArrayList<String>();
		for (File file : mFiles) {
			names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	private boolean isAccepted(String name) {
		String lowerName = name.toLowerCase(Locale.US);
		for (String extension : mExtensions) {
			if (lowerName.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = mFiles.get(position);
		if (file.isDirectory()) {
			showDirectory(file);
		} else {
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString(SoundDialog.TEMP_FILE_LOC_HOLDER + mTimeId, file.getAbsolutePath()).commit();
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		if (mDirectory.equals(mRoot)) {
			super.onBackPressed();
		} else {
			showDirectory(mDirectory.getParentFile());
		}
	}
}
