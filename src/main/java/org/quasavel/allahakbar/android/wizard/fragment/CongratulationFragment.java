package org.quasavel.allahakbar.android.wizard.fragment;

import com.actionbarsherlock.app.SherlockFragment;

// SKELETON: being written
public class CongratulationFragment extends SherlockFragment {
}
