/*
 * Switches the phone to silent at a set offset from each prayer time and hands the restore to
 * SilentModeOffReceiver. setup finds the first start time still ahead for the main city, today or
 * tomorrow, and arms one wake-up broadcast carrying its key row. onReceive silences the ringer
 * when both the global and per-time preferences allow it, and passes the previous ringer mode on
 * to the off alarm. It then re-arms through setup. Both paths share the static cached city.
 */
package org.quasavel.allahakbar.android.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.iabdullah.allahakbarlite.R;

import java.util.Calendar;
import java.util.TimeZone;

import org.quasavel.allahakbar.android.preference.PreferencesKey;
import org.quasavel.allahakbar.db.DatabaseManager;
import org.quasavel.allahakbar.model.City;
import org.quasavel.islamic.pray.CalculationMethod;
import org.quasavel.islamic.pray.JuristicMethod;
import org.quasavel.islamic.pray.PrayTime;

public class SilentModeOnReceiver extends BroadcastReceiver {
	public static final String SILENT_MODE_TIME_ID_KEY = "SILENT_MODE_TIME_ID_KEY";
	/**
	 * A fixed request code with FLAG_CANCEL_CURRENT in setup, so only one silent-on alarm is
	 * pending.
	 */
	public static final int SILENT_ON_REQUEST_CODE = 21002914;

	/**
	 * Main city shared by onReceive and setup; null means not loaded or none stored.
	 */
	private static City mCity = null;

	@Override
	public void onReceive(final Context context, Intent intent) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		setMainCity(context);

		if (mCity != null) {

			// Row index into SILENT_MODE_TIMES, taken from the extra that setup always puts on the
			// intent.
			int timeId = intent.getExtras().getInt(SILENT_MODE_TIME_ID_KEY);

			// Silences only when the global silent-mode switch and column 0 of this row are both
			// on.
			if (prefs.getBoolean(
					context.getString(R.string.key_pref_silent_mode), false)
					&& prefs.getBoolean(
							context.getString(PreferencesKey.SILENT_MODE_TIMES[timeId][0]),
							false)) {
				AudioManager audioManager = (AudioManager) context
						.getSystemService(Context.AUDIO_SERVICE);

				// The mode is read before silencing, so a phone on vibrate goes back to vibrate,
				// not to normal.
				int current_mode = audioManager.getRingerMode();
				audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				SilentModeOffReceiver
						.setup(context, timeId, current_mode);
			}

			// As in NotificationReceiver: 1000 ms later "now" is past the start just delivered,
			// so setup arms the next one, and the broadcast is held open until then.
			final PendingResult broadcast = goAsync();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					setup(context);
					broadcast.finish();
				}
			}, 1000);
		}

	}

	/**
	 * Arms the alarm for the next silent-mode start, replacing any pending one; the cached city is
	 * reloaded first.
	 */
	public static void setup(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Re-arming follows the current main city, which may have changed since it was cached.
		mCity = null;
		setMainCity(context);

		if (mCity != null) {
			Calendar todayCalendar = Calendar.getInstance(TimeZone
					.getTimeZone(mCity.getTimeZone()));
			// Captured once and not moved by the day shift below, so on the second pass every
			// start time tomorrow compares as later than now.
			long cityTimeInMillis = todayCalendar.getTimeInMillis();

			long diffrentTimeInMillis = Calendar.getInstance().getTimeInMillis()
					- todayCalendar.getTimeInMillis();

			boolean nextTimeFound = false;
			int nextPrayerId = 0;
			long nextTimeInMillis = 0;

			// Pass 0 adds 0 days; pass 1 adds 1 day to the same calendar, which moves it to
			// tomorrow.
			for (int d = 0; d <= 1; d++) {
				todayCalendar.add(Calendar.DAY_OF_MONTH, d);

				PrayTime prayTime = getPrayTime(context, todayCalendar);
				for (int i = 0; i < prayTime.getPrayerTimes().size(); i++) {
					// Indices 1 and 4 have no silent mode keys
					if (i != 4 && i != 1) {
						int realId;
						if (i > 4)
							// -1 => indices after 4 are shifted down by one
							// in the silent mode key array
							realId = i - 1;
						else
							realId = i;
						// Start = prayer time plus the row's column-1 minutes. For example, a
						// 13:00 time with offset 10 starts at 13:10: it is picked if now is 13:05,
						// and passed over if now is 13:15.
						long silentModeTime = prayTime.getPrayerTimes().get(i)
								.getTime()
								+ (prefs.getInt(
										context.getString(PreferencesKey.SILENT_MODE_TIMES[realId][1]),
										0) * 60 * 1000);

						if (cityTimeInMillis < silentModeTime) {
							nextTimeFound = true;
							if (i > 4) {
								nextPrayerId = i - 1;
							} else {
								nextPrayerId = i;
							}

							nextTimeInMillis = silentModeTime;
							break;
						}
					}
				}

				// Only pass 0 with nothing found goes on to tomorrow; any other outcome arms the
				// alarm and ends the loop.
				if (!nextTimeFound && d < 1) {
					continue;
				} else {
					nextTimeInMillis -= diffrentTimeInMillis;

					Intent notificationIntent = new Intent(context,
							SilentModeOnReceiver.class);
					notificationIntent
							.putExtra(
									SilentModeOnReceiver.SILENT_MODE_TIME_ID_KEY,
									nextPrayerId);

					PendingIntent mAlarmSender = PendingIntent.getBroadcast(
							context, SILENT_ON_REQUEST_CODE, notificationIntent,
							PendingIntent.FLAG_CANCEL_CURRENT);

					AlarmManager alarmManager = (AlarmManager) context
							.getSystemService(Context.ALARM_SERVICE);
					alarmManager.cancel(mAlarmSender);
					alarmManager.set(AlarmManager.RTC_WAKEUP, nextTimeInMillis,
							mAlarmSender);

					break;
				}
			}

		}
	}

	/**
	 * Loads the main city only while the cache is empty; it stays null if none is stored.
	 */
	private static void setMainCity(Context context) {
		if (mCity == null) {
			DatabaseManager.init(context);
			mCity = DatabaseManager.getInstance().getMainCity();
		}
	}

	/**
	 * The same time computation as in NotificationReceiver: method lookups from the city, and
	 * per-time values only when the adjust preference is on, with slots 1 and 4 left at 0.
	 */
	private static PrayTime getPrayTime(Context context, Calendar date) {

		CalculationMethod calculationMethod = CalculationMethod.get(mCity
				.getCalculationMethod());
		JuristicMethod asrMethod = JuristicMethod.get(mCity.getJuristicMethod());

		PrayTime prayTime = new PrayTime(date, mCity.getLatitude(),
				mCity.getLongitude(), TimeZone.getTimeZone(mCity.getTimeZone()),
				calculationMethod, asrMethod);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (prefs.getBoolean(
				context.getString(R.string.key_pref_times_adjust), false)) {
			int[] adjustTimes = new int[7];

			adjustTimes[0] = prefs.getInt(
					context.getString(R.string.key_pref_adjust_fajr), 0); // fajr
			adjustTimes[2] = prefs.getInt(
					context.getString(R.string.key_pref_adjust_dhuhr), 0); // dhuhr
			adjustTimes[3] = prefs.getInt(
					context.getString(R.string.key_pref_adjust_asr), 0); // asr
			adjustTimes[5] = prefs.getInt(
					context.getString(R.string.key_pref_adjust_maghrib), 0); // maghrib
			adjustTimes[6] = prefs.getInt(
					context.getString(R.string.key_pref_adjust_isha), 0); // isha

			prayTime.setAdjustTimes(adjustTimes);
		}

		return prayTime;
	}

}
