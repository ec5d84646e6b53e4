/*
 * Posts the prayer-time notification when its alarm fires, and keeps one such alarm armed for the
 * next time. setup works out today's prayer times for the stored main city and picks the first one
 * still ahead. It then schedules a wake-up broadcast back to this receiver that carries the time's
 * key-row index and its instant. onReceive builds the notification from that row's preferences and
 * then re-arms through setup. Both paths refresh every home-screen widget first and share the
 * static cached city. When no time remains today, the alarm targets the next midnight with index
 * -1, and that delivery only re-arms.
 */
package org.quasavel.allahakbar.android.receiver;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.iabdullah.allahakbarlite.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.TimeZone;

import org.quasavel.allahakbar.android.activity.MainActivity;
import org.quasavel.allahakbar.android.app.ActivityHelper;
import org.quasavel.allahakbar.android.appwidget.WidgetNo1;
import org.quasavel.allahakbar.android.appwidget.WidgetNo2;
import org.quasavel.allahakbar.android.appwidget.WidgetNo3;
import org.quasavel.allahakbar.android.appwidget.WidgetNo4;
import org.quasavel.allahakbar.android.preference.PreferencesKey;
import org.quasavel.allahakbar.db.DatabaseManager;
import org.quasavel.allahakbar.model.City;
import org.quasavel.islamic.pray.CalculationMethod;
import org.quasavel.islamic.pray.JuristicMethod;
import org.quasavel.islamic.pray.PrayTime;

public class NotificationReceiver extends BroadcastReceiver {
	/**
	 * Extra holding the row index into PreferencesKey.NOTIFICATIONS_TIMES, or -1 for the midnight
	 * alarm that only re-arms.
	 */
	public static final String NOTI_TIME_ID_KEY = "NOTI_TIME_ID_KEY";
	public static final String NOTI_DATE_TIME_KEY = "NOTI_DATE_TIME_KEY";
	/**
	 * A fixed request code, so each PendingIntent built in setup replaces the previous one and
	 * only one notification alarm is pending.
	 */
	public static final int NOTIFY_REQUEST_CODE = 21002913;
	/**
	 * A fixed id, so a new prayer notification replaces the last one and cancelNotification can
	 * remove it.
	 */
	public static final int NOTFICATION_ID = 1212712;

	/**
	 * Main city shared by onReceive and setup; null means not yet loaded or no main city stored,
	 * and every path skips its work then.
	 */
	private static City mCity = null;

	/**
	 * Runs when the alarm armed by setup fires: it posts the notification if the preferences
	 * allow, then re-arms whenever a main city exists.
	 */
	@Override
	public void onReceive(final Context context, Intent intent) {
		UpdateWidgets(context);
		ActivityHelper.Localize(context.getApplicationContext());
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		setMainCity(context);

		if (mCity != null) {

			if (prefs.getBoolean(
					context.getString(R.string.key_pref_notifications), false)) {
				// Reads the extras that setup always puts on the intent.
				int timeId = intent.getExtras().getInt(NOTI_TIME_ID_KEY);
				// -1 comes from the midnight alarm, so nothing is posted and only the re-arm below
				// runs.
				if (timeId != -1) {
					long timeInMillis = intent.getExtras().getLong(
							NOTI_DATE_TIME_KEY);
					// Column 0 of the row is the per-time on/off key; columns 1 to 4 below hold
					// the sound, vibrate, light and sound-file keys.
					String timeNotiKey = context
							.getString(PreferencesKey.NOTIFICATIONS_TIMES[timeId][0]);
					if (prefs.getBoolean(timeNotiKey, false)) {
						// Tapping opens MainActivity; FLAG_CANCEL_CURRENT drops any earlier
						// PendingIntent with request code 0 before this one is made.
						PendingIntent contentIntent = PendingIntent
								.getActivity(
										context,
										0,
										new Intent(context, MainActivity.class),
										PendingIntent.FLAG_CANCEL_CURRENT);

						NotificationManager manger = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
								context);
						// On a Friday in the device time zone, row 2 is titled with the Jumuah
						// label; otherwise the label is times_label at the same row index, so that
						// array must follow the key array's row order.
						notificationBuilder
								.setContentTitle(String.format(
										context.getString(R.string.notification_title),
										(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY && timeId == 2 ? context.getString(R.string.time_label_jumuah) : context
												.getResources()
												.getStringArray(
														R.array.times_label)[timeId])));
						notificationBuilder
								.setContentText(context
										.getText(R.string.notification_text));
						notificationBuilder
								.setSmallIcon(R.drawable.ic_stat_notification);

						Bitmap appIcon = BitmapFactory.decodeResource(
								context.getResources(),
								R.drawable.ic_launcher);

						notificationBuilder.setLargeIcon(appIcon);

						// The timestamp shown is the scheduled prayer instant carried in the
						// extra, not the moment of delivery.
						notificationBuilder.setWhen(timeInMillis);
						notificationBuilder.setAutoCancel(true);

						notificationBuilder.setContentIntent(contentIntent);

						if (prefs
								.getBoolean(
										context.getString(PreferencesKey.NOTIFICATIONS_TIMES[timeId][1]),
										false)) {

							Uri defSound = RingtoneManager
									.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

							// Row 1 uses a ringtone URI stored as a string, falling back to the
							// system notification sound; the other rows use the bundled sound
							// unless a custom file path is stored.
							if (timeId == 1) {
								defSound = Uri
										.parse(prefs
												.getString(
														context.getString(PreferencesKey.NOTIFICATIONS_TIMES[timeId][4]),
														"content://settings/system/notification_sound"));
							} else {
								defSound = Uri.parse("android.resource://"
										+ context.getPackageName() + "/"
										+ R.raw.allahu_akbar);
								String filePath = prefs
										.getString(
												context.getString(PreferencesKey.NOTIFICATIONS_TIMES[timeId][4]),
												"-");
								// "-" is the stored default meaning no custom file; opening and
								// closing the stream checks the path before its file URI replaces
								// the bundled sound.
								try {
									if (!filePath.equalsIgnoreCase("-")) {
										FileInputStream fs = new FileInputStream(
												new File(filePath));
										fs.close();
										defSound = Uri.parse("file:///"
												+ filePath);
									}
								} catch (Exception e) {
									// unreadable file: keep the bundled sound
								}
							}

							notificationBuilder.setSound(defSound);

						}

						if (prefs
								.getBoolean(context.getString(PreferencesKey.NOTIFICATIONS_TIMES[timeId][2]),
										false)) {
							// new long[]{delay, on, off, on, off, ...}
							notificationBuilder.setVibrate(new long[] { 0, 500,
									250, 500 });
						}

						if (prefs
								.getBoolean(context.getString(PreferencesKey.NOTIFICATIONS_TIMES[timeId][3]),
										false)) {
							// setLights (int argb, int onMs, int offMs)
							notificationBuilder.setLights(Color.GREEN, 500, 200);
						}

						// With the screen off, the full lock with ACQUIRE_CAUSES_WAKEUP turns the
						// screen on and the partial lock keeps the CPU running; both use the timed
						// acquire, so each releases itself after 10 seconds.
						PowerManager pm = (PowerManager) context
								.getSystemService(Context.POWER_SERVICE);
						if (!pm.isScreenOn()) {
							PowerManager.WakeLock wl = pm
									.newWakeLock(
											(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE),
											"MyLock");
							wl.acquire(10000);
							PowerManager.WakeLock wl_cpu = pm
									.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
											"MyCpuLock");
							wl_cpu.acquire(10000);
						}
						// Removes any earlier prayer notification under the same id before the new
						// one is posted.
						manger.cancel(NOTFICATION_ID);
						manger.notify(NOTFICATION_ID,
								notificationBuilder.build());

					}
				}
			}

			// Re-arming runs even when notifications are off, as long as a city exists. The 1000
			// ms delay moves "now" past the time just delivered, so the strict < check in setup
			// moves on to the next time. The broadcast is held open until then, so the device
			// stays awake and the process alive until the next alarm is armed.
			final PendingResult broadcast = goAsync();
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setup(context);
					broadcast.finish();
				}
			}, 1000);

		}
	}

	/**
	 * Finds the next prayer time for the current main city and arms the alarm for it. Calling it
	 * again only replaces the pending alarm, so boot, each delivery and other callers can all use
	 * it.
	 */
	public static void setup(Context context) {
		UpdateWidgets(context);
		// Re-arming follows the current main city, which may have changed since it was cached.
		mCity = null;
		setMainCity(context);
		if (mCity != null) {

			// Holds "now" in the city's zone, so PrayTime works from the city's calendar date
			// rather than the device's.
			Calendar todayCalendar = Calendar.getInstance(TimeZone
					.getTimeZone(mCity.getTimeZone()));
			long cityTimeInMillis = todayCalendar.getTimeInMillis();

			// Both calendars report epoch milliseconds, so this is only the time that passed
			// between the two readings; it is subtracted from the target below.
			long diffrentTimeInMillis = Calendar.getInstance().getTimeInMillis()
					- todayCalendar.getTimeInMillis();

			boolean nextTimeFound = false;
			int nextPrayerId = -1;
			long nextTimeInMillis = 0;

			PrayTime prayTime = getPrayTime(context, todayCalendar);
			// Takes the first later time and maps it to its key row. For example, if now falls
			// between times 2 and 3, i=3 becomes row 3; had the first later time been index 5, it
			// would become row 4.
			for (int i = 0; i < prayTime.getPrayerTimes().size(); i++) {
				// Index 4 has no notification key
				if (i != 4
						&& cityTimeInMillis < prayTime.getPrayerTimes().get(i)
								.getTime()) {
					nextTimeFound = true;
					if (i > 4) {
						// -1 => indices after 4 are shifted down by one in
						// the notification key array
						nextPrayerId = i - 1;
					} else {
						nextPrayerId = i;
					}
					nextTimeInMillis = prayTime.getPrayerTimes().get(i)
							.getTime();
					break;
				}
			}

			// No time is left today: the target is the next midnight in the device zone, and
			// nextPrayerId stays -1, so that delivery only re-arms.
			if (!nextTimeFound) {
				Calendar tomorrowCalendar = Calendar.getInstance();
				tomorrowCalendar.add(Calendar.DAY_OF_MONTH, 1);
				tomorrowCalendar.set(Calendar.HOUR_OF_DAY, 0);
				tomorrowCalendar.set(Calendar.MINUTE, 0);
				tomorrowCalendar.set(Calendar.SECOND, 0);
				nextTimeInMillis = tomorrowCalendar.getTimeInMillis();
			}

			nextTimeInMillis -= diffrentTimeInMillis;

			Intent notificationIntent = new Intent(context,
					NotificationReceiver.class);
			notificationIntent.putExtra(NotificationReceiver.NOTI_TIME_ID_KEY,
					nextPrayerId);
			notificationIntent.putExtra(NotificationReceiver.NOTI_DATE_TIME_KEY,
					nextTimeInMillis);

			// The same request code with FLAG_CANCEL_CURRENT discards the old PendingIntent, so
			// the alarm carries these fresh extras.
			PendingIntent mAlarmSender = PendingIntent.getBroadcast(context,
					NotificationReceiver.NOTIFY_REQUEST_CODE,
					notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(mAlarmSender);
			// RTC_WAKEUP fires at this wall-clock instant and wakes the device if it is asleep.
			alarmManager.set(AlarmManager.RTC_WAKEUP, nextTimeInMillis, mAlarmSender);
		}
	}
	
    /**
     * Removes the posted prayer notification by its fixed id.
     */
    public static void cancelNotification(Context context) {
        NotificationManager nManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancel(NOTFICATION_ID);
    }

	/**
	 * Loads the main city only while the cache is empty; DatabaseManager.init runs before
	 * getInstance. With no main city stored, mCity stays null.
	 */
	private static void setMainCity(Context context) {
		if (mCity == null) {
			DatabaseManager.init(context);
			mCity = DatabaseManager.getInstance().getMainCity();
		}
	}

	/**
	 * Builds times for the calendar's day from the city's coordinates, zone, calculation method
	 * and juristic method. Only when the adjust preference is on does it pass a 7-slot array of
	 * stored per-time values; slots 1 and 4 are never filled and stay 0.
	 */
	private static PrayTime getPrayTime(Context context, Calendar date) {

		CalculationMethod calculationMethod = CalculationMethod.get(mCity
				.getCalculationMethod());
		JuristicMethod asrMethod = JuristicMethod.get(mCity
				.getJuristicMethod());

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

	/**
	 * Calls each widget provider's onUpdate directly with the ids it currently has placed. The
	 * fourth provider runs only on Honeycomb or later, where notifyAppWidgetViewDataChanged
	 * exists, and its list view is also told to reload.
	 */
	private static void UpdateWidgets(Context mContext) {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(mContext);

		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
				mContext.getPackageName(), WidgetNo1.class.getName()));
		new WidgetNo1().onUpdate(mContext, appWidgetManager, allWidgetIds);

		allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
				mContext.getPackageName(), WidgetNo2.class.getName()));
		new WidgetNo2().onUpdate(mContext, appWidgetManager, allWidgetIds);

		allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
				mContext.getPackageName(), WidgetNo3.class.getName()));
		new WidgetNo3().onUpdate(mContext, appWidgetManager, allWidgetIds);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
					mContext.getPackageName(), WidgetNo4.class.getName()));
			new WidgetNo4().onUpdate(mContext, appWidgetManager, allWidgetIds);
			appWidgetManager.notifyAppWidgetViewDataChanged(allWidgetIds,
					R.id.list);
		}

	}

}
