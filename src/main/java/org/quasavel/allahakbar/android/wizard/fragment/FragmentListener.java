/*
 * Callbacks through which each wizard page reports its selection, proceed state and detachment to
 * the host.
 */
package org.quasavel.allahakbar.android.wizard.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public interface FragmentListener {
    void onSelect(Fragment f, Bundle b, boolean canProceed);
    void onDetach(Fragment f, Bundle b);
    void forceBack(Fragment f);
}
