/*
 * Tests the alarm-driven receivers that post prayer notifications and turn silent mode on and off.
 * Robolectric shadows stand in for AlarmManager, NotificationManager and AudioManager. Each
 * expected alarm is worked out by the same rule: the first PrayTime time after the current
 * instant. The tests therefore hold at any hour. Broadcasts are delivered through the application,
 * or by firing scheduled alarms, and the looper is idled so each receiver's posted follow-up work
 * runs before the assertions.
 */
package org.quasavel.allahakbar.android.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.iabdullah.allahakbarlite.R;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quasavel.TestSupport;
import org.quasavel.allahakbar.android.preference.PreferencesKey;
import org.quasavel.allahakbar.model.City;
import org.quasavel.islamic.pray.PrayTime;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

/**
 * Prayer notifications and silent mode through AlarmManager, NotificationManager and
 * AudioManager. Expected alarms are the first computed time after now, so they hold at any hour.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	/**
	 * The shadow application; receivers are registered on it and broadcasts are sent through it.
	 */
	private Application app;
	/**
	 * An editor kept open, so each test can queue preference changes and commit them once.
	 */
	private SharedPreferences.Editor prefs;
	private City city;
	private ShadowAlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		TestSupport.resetDatabase();
		city = TestSupport.saveCity("Makkah", 21.4225, 39.8262, "Asia/Riyadh", 1, 0);
		// Both receivers cache the main city for the process; drop an earlier test's.
		ReflectionHelpers.setStaticField(NotificationReceiver.class, "mCity", null);
		ReflectionHelpers.setStaticField(SilentModeOnReceiver.class, "mCity", null);
		prefs = PreferenceManager.getDefaultSharedPreferences(app).edit();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The city's times, today (in its zone) plus the given days. */
	private List<Date> times(int days) {
		// Takes today in the city's own zone and then adds the given number of days. This keeps
		// the date that PrayTime receives on the city's clock.
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone(city.getTimeZone()));
		day.add(Calendar.DAY_OF_MONTH, days);
		return new PrayTime(day, city).getPrayerTimes();
	}

	private ScheduledAlarm alarmFor(Class<?> receiver) {
		// Alarms are told apart by the receiver class named in each PendingIntent's saved intent.
		// This returns null when no alarm targets that receiver.
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
				return alarm;
		return null;
	}

	/** Delivers a prayer time's broadcast as the system does and returns its receiver. */
	private NotificationReceiver deliver(int timeId, long when) {
		NotificationReceiver receiver = new NotificationReceiver();
		// A receiver registered on the fly under its own action gets the broadcast directly,
		// without a scheduled alarm.
		app.registerReceiver(receiver, new IntentFilter("prayer time"), Context.RECEIVER_NOT_EXPORTED);
		app.sendBroadcast(new Intent("prayer time")
				.putExtra(NotificationReceiver.NOTI_TIME_ID_KEY, timeId)
				.putExtra(NotificationReceiver.NOTI_DATE_TIME_KEY, when));
		shadowMainLooper().idle();
		// The receiver is unregistered so later broadcasts in the same test cannot reach it.
		app.unregisterReceiver(receiver);
		return receiver;
	}

	private Notification notify(int timeId, long when) {
		deliver(timeId, when);
		// Every post uses the same notification id, so this returns whichever notification was
		// posted last.
		return shadowOf(notifications).getNotification(NotificationReceiver.NOTFICATION_ID);
	}

	@Test
	public void notificationAlarmIsArmedForTheNextTimeOrMidnight() {
		prefs.putBoolean(app.getString(R.string.key_pref_notifications), true).commit();
		long now = new Date().getTime();
		NotificationReceiver.setup(app);

		List<Date> t = times(0);
		int id = -1;
		// The fallback is midnight at the start of tomorrow on the device clock, used when no time
		// is left today.
		Calendar expected = Calendar.getInstance();
		expected.add(Calendar.DAY_OF_MONTH, 1);
		expected.set(Calendar.HOUR_OF_DAY, 0);
		expected.set(Calendar.MINUTE, 0);
		expected.set(Calendar.SECOND, 0);
		// Computed index 4 is never armed. Indices above it shift down one to give the id, so if
		// only index 6 is still ahead, the id is 5.
		for (int i : new int[] { 0, 1, 2, 3, 5, 6 })
			if (t.get(i).getTime() > now) {
				id = i > 4 ? i - 1 : i;
				expected.setTime(t.get(i));
				break;
			}
		ScheduledAlarm alarm = alarmFor(NotificationReceiver.class);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The delta of 1000 ms allows for the time that passes between reading now and arming the
		// alarm.
		assertEquals(expected.getTimeInMillis(), alarm.triggerAtTime, 1000);
		// 99 is returned when the extra is missing, so the check fails unless the id was actually
		// stored.
		assertEquals(id, shadowOf(alarm.operation).getSavedIntent().getIntExtra(NotificationReceiver.NOTI_TIME_ID_KEY, 99));
	}

	@Test
	public void notificationIsPostedWithSoundVibrateAndLightsThenReArmed() {
		prefs.putBoolean(app.getString(R.string.key_pref_notifications), true);
		// Turns on every switch of time 2, then removes its fifth key so that the setting falls
		// back to its default.
		for (int key : PreferencesKey.NOTIFICATIONS_TIMES[2])
			prefs.putBoolean(app.getString(key), true);
		prefs.remove(app.getString(PreferencesKey.NOTIFICATIONS_TIMES[2][4])).commit();
		long when = times(0).get(2).getTime();

		NotificationReceiver receiver = deliver(2, when);
		Notification n = shadowOf(notifications).getNotification(NotificationReceiver.NOTFICATION_ID);
		// The Friday check runs on the device clock, matching the title that is expected.
		boolean friday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;
		assertEquals(app.getString(friday ? R.string.time_label_jumuah : R.string.time_dhuhr),
				n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(when, n.when);
		assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.allahu_akbar), n.sound);
		assertArrayEquals(new long[] { 0, 500, 250, 500 }, n.vibrate);
		assertEquals(0xFF00FF00, n.ledARGB);

		// The broadcast, and with it the process and the alarm's wake lock, is held until the next
		// alarm is armed.
		Future<?> broadcast = ((ShadowBroadcastPendingResult) Shadow.extract(shadowOf(receiver).getOriginalPendingResult())).getFuture();
		assertNull(alarmFor(NotificationReceiver.class));
		assertFalse(broadcast.isDone());
		// A second of looper time runs the delayed re-arming; only then does the pending result
		// finish.
		shadowMainLooper().idleFor(Duration.ofSeconds(1));
		assertNotNull(alarmFor(NotificationReceiver.class));
		assertTrue(broadcast.isDone());
	}

	@Test
	public void soundFileSunriseUriAndPerTimeSwitch() throws Exception {
		File sound = File.createTempFile("adhan", ".mp3");
		sound.deleteOnExit();
		prefs.putBoolean(app.getString(R.string.key_pref_notifications), true)
				.putBoolean(app.getString(R.string.key_pref_fajr_notification), true)
				.putBoolean(app.getString(R.string.key_pref_fajr_sound), true)
				.putString(app.getString(R.string.key_pref_fajr_sound_file), sound.getPath())
				.putBoolean(app.getString(R.string.key_pref_sunrise_notification), true)
				.putBoolean(app.getString(R.string.key_pref_sunrise_sound), true)
				.putString(app.getString(R.string.key_pref_sunrise_sound_file), "content://media/internal/audio/7")
				.commit();

		// A when of 0 is enough here, because only the notification's sound and vibration are
		// checked.
		Notification fajr = notify(0, 0);
		assertEquals(Uri.parse("file:///" + sound.getPath()), fajr.sound);
		assertNull(fajr.vibrate);
		// A content URI stored for sunrise is used unchanged.
		assertEquals(Uri.parse("content://media/internal/audio/7"), notify(1, 0).sound);

		// Clears the earlier posts so the empty check sees only what time 3 would post, and time 3
		// has none of its switches on.
		notifications.cancelAll();
		notify(3, 0);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void bootReArmsBothSchedules() {
		// The boot broadcast reaches a receiver declared in the manifest, which arms both
		// schedules.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowMainLooper().idle();
		assertNotNull(alarmFor(NotificationReceiver.class));
		assertNotNull(alarmFor(SilentModeOnReceiver.class));
	}

	@Test
	public void silentModeIsArmedAtTheNextTimePlusItsAfterMinutes() {
		// Indexed by the real id. Id 1 is never stored, so its entry is never read.
		int[] after = { 5, 0, 10, 15, 20, 25 };
		for (int realId : new int[] { 0, 2, 3, 4, 5 })
			prefs.putInt(app.getString(PreferencesKey.SILENT_MODE_TIMES[realId][1]), after[realId]);
		prefs.commit();
		long now = new Date().getTime();
		SilentModeOnReceiver.setup(app);

		long expected = 0;
		int id = -1;
		// Checks today, then tomorrow, and stops at the first start after now. For computed index
		// 6 the real id is 5, so the start is that time plus 25*60000 = 1500000 ms.
		for (int d = 0; d <= 1 && id < 0; d++) {
			List<Date> t = times(d);
			for (int i : new int[] { 0, 2, 3, 5, 6 }) {
				int realId = i > 4 ? i - 1 : i;
				long start = t.get(i).getTime() + after[realId] * 60000L;
				if (start > now) {
					expected = start;
					id = realId;
					break;
				}
			}
		}
		ScheduledAlarm alarm = alarmFor(SilentModeOnReceiver.class);
		assertEquals(expected, alarm.triggerAtTime, 1000);
		assertEquals(id, shadowOf(alarm.operation).getSavedIntent().getIntExtra(SilentModeOnReceiver.SILENT_MODE_TIME_ID_KEY, 99));
	}

	@Test
	public void eachSilentStartArmsTheNextAndEachRestorePutsBackItsOwnMode() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		prefs.putBoolean(app.getString(R.string.key_pref_silent_mode), true);
		for (int realId : new int[] { 0, 2, 3, 4, 5 })
			prefs.putBoolean(app.getString(PreferencesKey.SILENT_MODE_TIMES[realId][0]), true)
					.putInt(app.getString(PreferencesKey.SILENT_MODE_TIMES[realId][2]), 20);
		prefs.commit();
		SilentModeOnReceiver.setup(app);

		// The loop runs twice, each time firing the start alarm armed last. The first pass fires
		// the one setup armed, and the second fires the one the first start armed for itself.
		for (int mode : new int[] { AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE }) {
			audio.setRingerMode(mode);
			// the start armed by setup, then the one the first start armed itself
			alarms.fireAlarm(alarmFor(SilentModeOnReceiver.class));
			shadowMainLooper().idle();
			assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
			ScheduledAlarm off = alarmFor(SilentModeOffReceiver.class);
			// The off alarm is due 20 minutes after the start, taken from the 20 stored under each
			// time's third key.
			assertEquals(new Date().getTime() + 20 * 60000, off.triggerAtTime, 1000);
			alarms.fireAlarm(off);
			// A second of looper time lets the off receiver finish restoring the mode that was in
			// effect before the start.
			shadowMainLooper().idleFor(Duration.ofSeconds(1));
			assertEquals(mode, audio.getRingerMode());
		}

		// With the main silent-mode switch off, the ringer is left alone.
		prefs.putBoolean(app.getString(R.string.key_pref_silent_mode), false).commit();
		alarms.fireAlarm(alarmFor(SilentModeOnReceiver.class));
		shadowMainLooper().idle();
		// The second pass restored vibrate; with the main switch off, the start leaves the ringer
		// as it was.
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
	}
}
