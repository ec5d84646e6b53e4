package org.quasavel.allahakbar.android.activity;

import android.app.Activity;

// SKELETON: being written
public class FilePickerActivity extends Activity {
}
