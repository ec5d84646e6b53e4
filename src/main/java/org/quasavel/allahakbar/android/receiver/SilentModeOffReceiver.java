/*
 * Restores the ringer mode when a silent period ends. SilentModeOnReceiver calls setup as silence
 * begins; setup arms one wake-up alarm a stored number of minutes later, carrying the mode to
 * return to. onReceive applies that mode, or normal ringing if the broadcast has no extras.
 */
package org.quasavel.allahakbar.android.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import java.util.Calendar;

import org.quasavel.allahakbar.android.preference.PreferencesKey;

public class SilentModeOffReceiver extends BroadcastReceiver {
	/**
	 * With FLAG_UPDATE_CURRENT and this fixed code, only one restore alarm exists, and its extras
	 * hold the mode from the latest call.
	 */
	public static final int SILENT_OFF_REQUEST_CODE = 21002915;
	public static final String SOUND_MODE_HOLDER = "SOUND_MODE_HOLDER";

	@Override
	public void onReceive(final Context context, Intent intent) {
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		if (intent.getExtras() != null) {
			int default_mode = intent.getExtras().getInt(SOUND_MODE_HOLDER);
			audioManager.setRingerMode(default_mode);
		} else {
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		}
	}

	/**
	 * Column 2 of the SILENT_MODE_TIMES row is the duration in minutes, and 0 by default arms the
	 * alarm for now. For example, 15 minutes gives now + 15 * 60 * 1000 = 900000 ms later.
	 */
	public static void setup(Context context, int timeId, int current_mode) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Calendar todayCalendar = Calendar.getInstance();
		long thisTime = todayCalendar.getTimeInMillis();
		long silentForTimeInMilli = thisTime
				+ (prefs.getInt(context
						.getString(PreferencesKey.SILENT_MODE_TIMES[timeId][2]), 0) * 60 * 1000);

		Intent normalIntent = new Intent(context, SilentModeOffReceiver.class);
		normalIntent.putExtra(SilentModeOffReceiver.SOUND_MODE_HOLDER,
				current_mode);

		PendingIntent mAlarmSender = PendingIntent.getBroadcast(context,
				SILENT_OFF_REQUEST_CODE, normalIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(mAlarmSender);
		alarmManager.set(AlarmManager.RTC_WAKEUP, silentForTimeInMilli, mAlarmSender);

	}

}
