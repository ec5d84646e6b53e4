/*
 * Tests the main screen's times list under Robolectric, driving real views and checking what they
 * show against times computed by PrayTime for the saved city. Each test starts from the state
 * TestSupport.afterWizard leaves, launches MainActivity, and reaches the times fragment's views
 * through the helpers below. It covers the date header and the calendar dialog, the share menu and
 * its remembered app, the per-time switches and the preferences they write, card reuse, and a city
 * whose zone differs from the device's. Times are formatted on Makkah's clock so they match the
 * cards whatever zone the test machine uses.
 */
package org.quasavel.allahakbar.android.fragment;

import static org.quasavel.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.iabdullah.allahakbarlite.R;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quasavel.TestSupport;
import org.quasavel.allahakbar.android.activity.MainActivity;
import org.quasavel.allahakbar.model.City;
import org.quasavel.islamic.hijri.UmmAlQuraCalendar;
import org.quasavel.islamic.pray.PrayTime;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The times of the main screen: a date picked in the month calendar, sharing them and the
 * switches on the time cards.
 */
@RunWith(RobolectricTestRunner.class)
public class TimesFragmentTest {
	/**
	 * The one application context; the preferences read here are the same ones the activity
	 * writes.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final SimpleDateFormat h24 = new SimpleDateFormat("HH:mm", Locale.getDefault());
	private final TimeZone riyadh = TimeZone.getTimeZone("Asia/Riyadh");
	private SharedPreferences prefs;
	/**
	 * The city saved by the wizard setup; it is the city that expected times are computed for.
	 */
	private City makkah;

	@Before
	public void setUp() {
		makkah = TestSupport.afterWizard();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// the times are shown on Makkah's clock
		h24.setTimeZone(riyadh);
	}

	private static View times(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The card of the n-th shown time, as the times list's adapter binds it. */
	private static View card(MainActivity activity, int n) {
		ListView list = (ListView) times(activity).findViewById(android.R.id.list);
		// Adapter positions count the list's header views, so the header count is added to reach
		// the n-th time card. A null convertView makes the adapter build a fresh card, bound to
		// the current preferences.
		return list.getAdapter().getView(list.getHeaderViewsCount() + n, null, list);
	}

	private static void tap(View parent, View child) {
		// The child's centre in its parent's coordinates. A GridView dispatches a touch to
		// whichever cell lies under that point.
		float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up comes 50 ms after the down, short enough to count as a tap rather than a long
		// press.
		parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Advancing the main looper by a second runs the click that the touch handling posts,
		// along with any work queued behind it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void aDayPickedInTheCalendarBringsItsDateAndTimes() {
		// Choosing the Umm al-Qura calendar makes the header show a Hijri date, which the
		// assertions below build with the same calendar.
		prefs.edit().putString(context.getString(R.string.key_calendar), "umm_alqura").commit();
		MainActivity activity = TestSupport.launchMain();
		Calendar today = UmmAlQuraCalendar.getInstance();
		today.setTimeZone(riyadh);
		String[] months = context.getResources().getStringArray(R.array.months_hijri_label);
		String ah = context.getString(R.string.hijri_symbol);
		// The label array is indexed with MONTH - 1, so this code treats the calendar's MONTH
		// field as starting at 1.
		assertEquals(today.get(Calendar.DATE) + " " + months[today.get(Calendar.MONTH) - 1] + ", " + today.get(Calendar.YEAR) + ah,
				text(times(activity), R.id.text_time_date));

		times(activity).findViewById(R.id.text_time_date).performClick();
		idle();
		CalendarFragment calendar = (CalendarFragment) activity.getSupportFragmentManager().findFragmentByTag("CalendarFragment");
		calendar.getDialog().findViewById(R.id.plusMonth).performClick();
		idle();
		// Child 1 of the calendar view is the grid of day cells.
		GridView grid = (GridView) ((ViewGroup) calendar.getDialog().findViewById(R.id.calendar_view)).getChildAt(1);
		// The loop skips disabled cells at the start of the grid. Because the test then expects
		// day 1, the first enabled cell must be the month's first day.
		int first = 0;
		while (!grid.getAdapter().isEnabled(first))
			first++;
		tap(grid, grid.getChildAt(first));

		// The expected pick is one month after today, on day 1. This matches the single plusMonth
		// click followed by a tap on the first enabled cell.
		Calendar picked = (Calendar) today.clone();
		picked.add(Calendar.MONTH, 1);
		picked.set(Calendar.DATE, 1);
		assertEquals("1 " + months[picked.get(Calendar.MONTH) - 1] + ", " + picked.get(Calendar.YEAR) + ah, text(times(activity), R.id.text_time_date));
		List<Date> expected = new PrayTime(picked, makkah).getPrayerTimes();
		assertEquals(h24.format(expected.get(0)), text(card(activity, 0), R.id.text_time_value));
		// Card 5 shows computed time 6. One computed time has no card, so every card after that
		// gap sits one index lower than its computed time.
		assertEquals(h24.format(expected.get(6)), text(card(activity, 5), R.id.text_time_value));
	}

	@Test
	public void theDaysTimesAreSharedWithTheChosenAppWhichThenHasItsOwnButton() throws Exception {
		// Registers a single ACTION_SEND text/plain handler, with its own label and icon, with the
		// shadow package manager. The share menu's query then finds exactly this app.
		ActivityInfo share = new ActivityInfo();
		share.packageName = "com.example.chat";
		share.name = "com.example.chat.ShareActivity";
		share.nonLocalizedLabel = "Chat";
		ColorDrawable icon = new ColorDrawable(Color.GREEN);
		shadowOf(context.getPackageManager()).addOrUpdateActivity(share);
		shadowOf(context.getPackageManager()).setApplicationIcon(share.packageName, icon);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(new ComponentName(share.packageName, share.name), filter);

		MainActivity activity = TestSupport.launchMain();
		View header = times(activity);
		// The button for the last app used stays hidden until an app has been chosen.
		assertEquals(View.GONE, header.findViewById(R.id.button_city_share_last).getVisibility());
		header.findViewById(R.id.button_city_share).performClick();
		// The share button opens a popup whose content view is a ListView of the apps that can
		// receive the text.
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(1, menu.getAdapter().getCount());
		assertEquals("Chat", text(menu.getAdapter().getView(0, null, menu), R.id.item_label));
		menu.performItemClick(null, 0, 0);

		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName(share.packageName, share.name), sent.getComponent());
		List<Date> expected = new PrayTime(Calendar.getInstance(riyadh), makkah).getPrayerTimes();
		// On a Friday the shared text labels the noon time "Jumuah" instead of "Dhuhr". The day is
		// taken on Makkah's clock.
		String dhuhr = Calendar.getInstance(riyadh).get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY ? "Jumuah " : "Dhuhr ";
		String message = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(message, message.startsWith("Prayer times in Makkah, "));
		// Whitespace runs collapse to single spaces, so the assertion ignores how the message lays
		// out its lines. Computed times 1 and 4 are not part of the shared text.
		assertTrue(message, message.replaceAll("\\s+", " ").endsWith(" Fajr " + h24.format(expected.get(0)) + " " + dhuhr + h24.format(expected.get(2))
				+ " Asr " + h24.format(expected.get(3)) + " Maghrib " + h24.format(expected.get(5)) + " Isha " + h24.format(expected.get(6))));
		assertEquals(View.VISIBLE, header.findViewById(R.id.button_city_share_last).getVisibility());
		// assertSame checks that the button shows the very drawable registered as the package's
		// application icon.
		assertSame(icon, ((ImageView) header.findViewById(R.id.button_city_share_last)).getDrawable());

		// Next time the app's own button is there from the start and shares without the menu.
		MainActivity again = TestSupport.launchMain();
		times(again).findViewById(R.id.button_city_share_last).performClick();
		assertEquals(message, shadowOf(again).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theCardSwitchesStoreTheTimesNotificationAndSilentPreferences() {
		MainActivity activity = TestSupport.launchMain();
		View fajr = card(activity, 0);
		CompoundButton sound = (CompoundButton) fajr.findViewById(R.id.switch_time_notifications_sound);
		// The sound switch stays disabled while the time's notification switch is off.
		assertFalse(sound.isEnabled());
		fajr.findViewById(R.id.expand_area).performClick();
		assertEquals(View.VISIBLE, fajr.findViewById(R.id.expandable_view).getVisibility());

		int[] switches = { R.id.switch_time_notifications, R.id.switch_time_notifications_sound, R.id.switch_time_notifications_vibrate,
				R.id.switch_time_notifications_flash, R.id.switch_time_silent_mode };
		String[] keys = { "pref_fajr_notification", "pref_fajr_sound", "pref_fajr_vibrate", "pref_fajr_flash", "pref_fajr_silent" };
		for (int i = 0; i < switches.length; i++) {
			fajr.findViewById(switches[i]).performClick();
			assertTrue(keys[i], prefs.getBoolean(keys[i], false));
		}
		assertTrue(sound.isEnabled());
		fajr.findViewById(R.id.switch_time_notifications).performClick();
		// The default passed here is true, so a false result proves that false was actually stored
		// and is not just a missing key.
		assertFalse(prefs.getBoolean("pref_fajr_notification", true));
		assertFalse(sound.isEnabled());

		// A new card shows what is stored.
		assertTrue(((CompoundButton) card(activity, 0).findViewById(R.id.switch_time_silent_mode)).isChecked());
	}

	@Test
	public void sunriseHasNoSilentSwitchReusedCardsKeepTheirTimesPrefsAndOtherCitiesHaveNoSwitches() {
		// Fajr's notification is stored as on beforehand, so the reuse check below can tell
		// whether rebinding overwrote it.
		prefs.edit().putBoolean("pref_fajr_notification", true).commit();
		City london = TestSupport.saveCity("London", 51.5074, -0.1278, "Europe/London", 4, 0);
		MainActivity activity = TestSupport.launchMain();
		View sunrise = card(activity, 1);
		// The sunrise card hides the silent-mode switch, but its other switches still store under
		// sunrise keys.
		assertEquals(View.GONE, sunrise.findViewById(R.id.switch_time_silent_mode).getVisibility());
		sunrise.findViewById(R.id.switch_time_notifications_vibrate).performClick();
		assertTrue(prefs.getBoolean("pref_sunrise_vibrate", false));

		// The list hands a scrolled-away card to another time, as when the user scrolls.
		ListView list = (ListView) times(activity).findViewById(android.R.id.list);
		// Passing the sunrise card as convertView makes the adapter rebind it for position 5. That
		// card must show the silent switch again.
		View isha = list.getAdapter().getView(list.getHeaderViewsCount() + 5, sunrise, list);
		assertEquals(View.VISIBLE, isha.findViewById(R.id.switch_time_silent_mode).getVisibility());
		// The same rebinding is applied to the Fajr card. Neither time's stored preferences may
		// change when a card is handed to another time.
		list.getAdapter().getView(list.getHeaderViewsCount() + 5, card(activity, 0), list);
		assertTrue(prefs.getBoolean("pref_fajr_notification", false));
		assertTrue(prefs.getBoolean("pref_sunrise_vibrate", false));

		// Once a city other than the wizard's is selected, its cards show neither the switches nor
		// the expand area.
		activity.onCitySelected(london);
		idle();
		View other = card(activity, 0);
		assertEquals(View.GONE, other.findViewById(R.id.switch_time_notifications).getVisibility());
		assertEquals(View.GONE, other.findViewById(R.id.expand_area).getVisibility());
	}

	/** Minutes since midnight of a shown "HH:mm". */
	private static int minutes(String hhmm) {
		// Reads fixed positions in an "HH:mm" string. For example, "05:26" gives 5*60+26 = 326 and
		// "12:41" gives 761.
		return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
	}

	@Test
	public void aCityInAnotherZoneShowsItsOwnClocksTimes() {
		TimeZone phone = TimeZone.getDefault();
		// A device zone that differs from Karachi's checks that the cards follow the city's zone,
		// not the phone's. The finally block restores the zone so later tests are unaffected.
		TimeZone.setDefault(TimeZone.getTimeZone("Africa/Cairo"));
		try {
			City karachi = TestSupport.saveCity("Karachi", 24.8607, 67.0011, "Asia/Karachi", 2, 0);
			MainActivity activity = TestSupport.launchMain();
			activity.onCitySelected(karachi);
			Calendar day = Calendar.getInstance();
			// The date is set in the device's default zone, which at this point is Cairo's.
			day.set(2024, Calendar.MARCH, 14);
			activity.onPicked(day);
			idle();
			// Karachi's clock (UTC+5) on 14 March 2024, from the NOAA solar position formulas: Fajr
			// (sun 18 degrees below the horizon) 05:25.9, Dhuhr (solar noon) 12:41.1.
			assertEquals(326, minutes(text(card(activity, 0), R.id.text_time_value)), 1);
			// The delta of 1 accepts 325 to 327 for Fajr and 760 to 762 for Dhuhr. This allows for
			// rounding versus truncation of the fractional minutes.
			assertEquals(761, minutes(text(card(activity, 2), R.id.text_time_value)), 1);
		} finally {
			TimeZone.setDefault(phone);
		}
	}
}
