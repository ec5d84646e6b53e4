/*
 * On any broadcast it receives, re-arms both the next prayer notification alarm and the next
 * silent-mode alarm.
 */
package org.quasavel.allahakbar.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationReceiver.setup(context);
		SilentModeOnReceiver.setup(context);
	}
}
