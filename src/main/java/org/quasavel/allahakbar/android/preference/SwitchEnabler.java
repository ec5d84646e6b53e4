/*
 * Binds a CompoundButton to one boolean in the default shared preferences. Toggling the button
 * writes the key, and binding or resume sets the button from the stored value. pause detaches the
 * listener and resume reattaches it, so they are meant to be called as a pair around the host's
 * lifecycle.
 */
package org.quasavel.allahakbar.android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

public class SwitchEnabler implements CompoundButton.OnCheckedChangeListener {

    protected final Context mContext;
    private CompoundButton mButton;
    private String mKey;

    public SwitchEnabler(Context context, CompoundButton button, String key) {
        mContext = context;
        setButton(button, key);
    }

    /**
     * Null arguments are ignored. A new button takes over the listener from the old one and is
     * synced, while passing the same button only changes the key and does not re-sync.
     */
    public void setButton(CompoundButton button, String key) {
        if (key == null || button == null)
            return;
        
        mKey = key;
        if (mButton != button) {
            if (mButton != null) {
                mButton.setOnCheckedChangeListener(null);
            }
            mButton = button;
            mButton.setOnCheckedChangeListener(this);
            // The listener is already attached here, so if this call changes the state it writes
            // the stored value back unchanged.
            mButton.setChecked(isSwitchOn());
        }
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean(mKey, isChecked);
        e.commit();
    }

    public boolean isSwitchOn() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean(mKey, false);
    }

    public void resume() {
        if (mButton != null) {
            mButton.setOnCheckedChangeListener(this);
            mButton.setChecked(isSwitchOn());
        }
    }

    public void pause() {
        if (mButton != null) {
            mButton.setOnCheckedChangeListener(null);
        }
    }
}
