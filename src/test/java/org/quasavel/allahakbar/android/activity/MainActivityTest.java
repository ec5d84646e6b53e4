/*
 * Robolectric tests of MainActivity, starting from the state afterWizard leaves, with Makkah as
 * the only city and the GeoNames replacement running. Helpers reach the fragments by container id:
 * drawer_frame holds the city list, search or city form, and content_frame holds the times. They
 * act on those views as a user would. Expected times come from PrayTime with the same city, so the
 * tests check what the screen shows and arms rather than the astronomy. Background look-ups are
 * either held in a PausedExecutorService and run on demand, or awaited with waitFor.
 */
package org.quasavel.allahakbar.android.activity;

import static org.quasavel.TestSupport.idle;
import static org.quasavel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.iabdullah.allahakbarlite.R;
import com.mobeta.android.dslv.DragSortListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quasavel.TestSupport;
import org.quasavel.allahakbar.android.fragment.CityInformationFragment;
import org.quasavel.allahakbar.android.fragment.CityListFragment;
import org.quasavel.allahakbar.android.wizard.WizardActivity;
import org.quasavel.allahakbar.db.DatabaseManager;
import org.quasavel.allahakbar.model.City;
import org.quasavel.islamic.pray.PrayTime;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The launcher's main screen: the times of a city, the city list, and a city added by
 * name, GPS or map, or typed in the city form.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.Places.class)
public class MainActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private SharedPreferences prefs;
	/**
	 * Returned by afterWizard, with Makkah's coordinates and method ids.
	 */
	private City makkah;

	@Before
	public void setUp() {
		makkah = TestSupport.afterWizard();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		TestSupport.startGeoNames();
	}


	/** A time as the city's own clock shows it. */
	private static String clock(String pattern, Date time, City city) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
		// Formats in the city's zone, not the device's, since that is what the asserted rows must
		// equal.
		format.setTimeZone(TimeZone.getTimeZone(city.getTimeZone()));
		return format.format(time);
	}

	private static Fragment pane(FragmentActivity activity, int id) {
		return activity.getSupportFragmentManager().findFragmentById(id);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The shown times as "name value", bound by the times list's own adapter. */
	private static List<String> shownTimes(MainActivity activity) {
		ListView list = (ListView) pane(activity, R.id.content_frame).getView().findViewById(android.R.id.list);
		List<String> rows = new ArrayList<String>();
		// Header rows are skipped, so the first entry is the first time.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.text_time_name) + " " + text(row, R.id.text_time_value));
		}
		return rows;
	}

	/** Opens the add menu from the city list and picks an option: 0 GPS, 1 map, 2 name, 3 by hand. */
	private static void addBy(MainActivity activity, int option) {
		pane(activity, R.id.drawer_frame).getView().findViewById(R.id.button_city_add).performClick();
		// The add menu is the latest popup window, and its content view is the list of options.
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		menu.performItemClick(null, option, option);
		idle();
	}

	private static View form(MainActivity activity) {
		assertTrue(pane(activity, R.id.drawer_frame) instanceof CityInformationFragment);
		return pane(activity, R.id.drawer_frame).getView();
	}

	private static void edit(MainActivity activity, int row) {
		ListView cities = (ListView) pane(activity, R.id.drawer_frame).getView().findViewById(android.R.id.list);
		// row counts from 0 in stored order, so 1 is the first city after Makkah.
		cities.getAdapter().getView(row, null, cities).findViewById(R.id.button_city_edit).performClick();
		idle();
	}

	/** Saves the shown form with the given name (null keeps it) and returns the stored cities. */
	private static List<String> save(MainActivity activity, String name) {
		if (name != null)
			((EditText) form(activity).findViewById(R.id.city_input_name)).setText(name);
		form(activity).findViewById(R.id.button_positive).performClick();
		return stored();
	}

	private static List<String> stored() {
		// Idles before reading, so saves and deletes posted to the main looper have landed.
		idle();
		List<String> names = new ArrayList<String>();
		for (City city : DatabaseManager.getInstance().getAllCities())
			names.add(city.getName() + " " + city.getTimeZone());
		return names;
	}

	private static void geocoderFinds(String locality, double latitude, double longitude) {
		Address address = new Address(Locale.US);
		address.setLocality(locality);
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		// Replaces the shared list, so every Geocoder query, by name or by position, returns just
		// this address until the next call.
		TestSupport.Places.places = Arrays.asList(address);
	}

	/** The form shows the found city's name and time zone; saved, the city comes after Makkah. */
	private static void assertFormSaves(MainActivity activity, String name, String zone) throws InterruptedException {
		// The form opens only after the background look-ups end, so this waits for it instead of
		// asserting at once.
		waitFor(() -> pane(activity, R.id.drawer_frame) instanceof CityInformationFragment);
		assertEquals(name, text(form(activity), R.id.city_input_name));
		assertEquals(zone, text(form(activity), R.id.city_input_timeZone));
		assertEquals(Arrays.asList("Makkah Asia/Riyadh", name + " " + zone), save(activity, null));
	}

	@Test
	public void theLauncherShowsTheMainCitysTimesAndArmsTheAlarms() {
		// With the wizard flag off, the launcher hands over to WizardActivity and finishes.
		prefs.edit().putBoolean(WizardActivity.WIZARD_COPLETED, false).commit();
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(first.isFinishing());
		assertEquals(WizardActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

		prefs.edit().putBoolean(WizardActivity.WIZARD_COPLETED, true).putBoolean(context.getString(R.string.key_pref_display_sunrise), false).commit();
		MainActivity activity = TestSupport.launchMain();
		assertEquals("Makkah", activity.getSupportActionBar().getTitle());
		// The next prayer notification and the next silent mode.
		assertEquals(2, shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

		// Friday 15 March 2024: Dhuhr is Jumuah, and sunrise is switched off.
		Calendar day = Calendar.getInstance();
		day.set(2024, Calendar.MARCH, 15);
		// onPicked switches the shown day, and idle lets the list rebuild.
		activity.onPicked(day);
		idle();
		// Expected values come from PrayTime for the same Calendar and city, formatted in Makkah's
		// zone.
		List<Date> t = new PrayTime(day, makkah).getPrayerTimes();
		assertEquals(Arrays.asList("Fajr " + clock("HH:mm", t.get(0), makkah), "Jumuah " + clock("HH:mm", t.get(2), makkah),
				"Asr " + clock("HH:mm", t.get(3), makkah), "Maghrib " + clock("HH:mm", t.get(5), makkah), "Isha " + clock("HH:mm", t.get(6), makkah)),
				shownTimes(activity));

		// With the 12-hour pattern, Saturday's second row is Dhuhr rather than Jumuah.
		prefs.edit().putString(context.getString(R.string.key_time_format), "hh:mm a").commit();
		day.set(Calendar.DATE, 16);
		activity.onPicked(day);
		idle();
		t = new PrayTime(day, makkah).getPrayerTimes();
		assertEquals("Dhuhr " + clock("hh:mm a", t.get(2), makkah), shownTimes(activity).get(1));
	}

	@Test
	public void aPickedCityShowsItsTimesAndTheCityDraggedFirstIsTheMainOne() {
		City london = TestSupport.saveCity("London", 51.5074, -0.1278, "Europe/London", 6, 0);
		MainActivity activity = TestSupport.launchMain();
		DragSortListView cities = (DragSortListView) pane(activity, R.id.drawer_frame).getView().findViewById(android.R.id.list);
		// The last argument is London's database id, which the list uses as the item id.
		cities.performItemClick(null, 1, london.getId());
		idle();
		assertEquals("London", activity.getSupportActionBar().getTitle());
		// Today is taken in London's zone, so the expected date matches the city's clock.
		Calendar today = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
		assertEquals("Fajr " + clock("HH:mm", new PrayTime(today, london).getFajr(), london), shownTimes(activity).get(0));

		// Dragging London from row 1 to row 0 must reorder the stored cities and make London the
		// main city.
		cities.moveItem(1, 0);
		idle();
		assertEquals(Arrays.asList("London Europe/London", "Makkah Asia/Riyadh"), stored());
		assertEquals("London", DatabaseManager.getInstance().getMainCity().getName());
		// The silent mode is re-armed at one of the new main city's times, today's or tomorrow's.
		List<Long> londonTimes = new ArrayList<Long>();
		Calendar day = Calendar.getInstance();
		// Collects London's seven times for today and tomorrow in whole minutes, since the next
		// armed time may fall after midnight.
		for (int d = 0; d < 2; d++, day.add(Calendar.DATE, 1)) {
			for (Date time : new PrayTime(day, london).getPrayerTimes()) {
				londonTimes.add(time.getTime() / 60000);
			}
		}
		boolean armedForLondon = false;
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// Adding 30 s before dividing rounds the trigger to the nearest minute. For example,
			// 12:04:45 becomes 12:05, which can then be compared with PrayTime's whole-minute
			// Dates.
			armedForLondon |= londonTimes.contains((alarm.triggerAtTime + 30000) / 60000);
		}
		assertTrue(armedForLondon);
	}

	@Test
	public void aCityFoundByNameGetsItsTimeZoneAndIsSaved() throws Exception {
		// Held background tasks run only on runAll or runNext, so the test decides when each
		// look-up finishes.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		geocoderFinds("Medina", 24.4672, 39.6112);
		MainActivity activity = TestSupport.launchMain();
		addBy(activity, 2);
		search(activity, "Medina");
		background.runAll();
		idle();
		// While a second search runs, Medina stays listed and is the city picked.
		geocoderFinds("Cairo", 30.0444, 31.2357);
		search(activity, "Cairo");
		// runNext runs only one held task, so the Cairo search has not delivered when the list is
		// read.
		background.runNext();
		View row = firstResult(activity);
		assertEquals("Medina", text(row, R.id.text_city_name));
		row.findViewById(R.id.button_city_pick).performClick();
		idle();
		// The pick queues the time-zone look-up, which runs here.
		background.runAll();
		assertFormSaves(activity, "Medina", "Asia/Riyadh");
		// After the save, the drawer is back on the city list.
		assertTrue(pane(activity, R.id.drawer_frame) instanceof CityListFragment);

		// With no reply from the time-zone service (nothing listens on port 1), the form opens
		// with no time zone rather than with the country.
		geocoderFinds("Tabuk", 28.3835, 36.5662);
		// A country name is set so the empty time zone proves the form does not fall back to it.
		TestSupport.Places.places.get(0).setCountryName("Saudi Arabia");
		addBy(activity, 2);
		search(activity, "Tabuk");
		background.runAll();
		idle();
		firstResult(activity).findViewById(R.id.button_city_pick).performClick();
		idle();
		String port = System.getProperty("http.proxyPort");
		// The port is swapped only around runAll, so just these look-ups meet the dead proxy; the
		// old port is put back before the form is checked.
		System.setProperty("http.proxyPort", "1");
		background.runAll();
		System.setProperty("http.proxyPort", port);
		// The form still opens after the failed look-up, so the test waits for it.
		waitFor(() -> pane(activity, R.id.drawer_frame) instanceof CityInformationFragment);
		assertEquals("", text(form(activity), R.id.city_input_timeZone));
	}

	/** Starts a search for the name in the search pane. */
	private static void search(MainActivity activity, String name) {
		EditText query = (EditText) pane(activity, R.id.drawer_frame).getView().findViewById(R.id.edittext_search);
		query.setText(name);
		// The search editor action, as the keyboard's search key sends it, starts the search.
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** The first search result's row, as the list binds it now. */
	private static View firstResult(MainActivity activity) {
		ListView results = (ListView) pane(activity, R.id.drawer_frame).getView().findViewById(android.R.id.list);
		// Binds row 0 freshly from the adapter, so it reflects the current results.
		return results.getAdapter().getView(0, null, results);
	}

	@Test
	public void aCityFoundByGpsIsSaved() throws Exception {
		geocoderFinds("Jeddah", 21.5433, 39.1728);
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// An enabled provider with a last known location at Jeddah, the same place the Geocoder
		// returns.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location("gps");
		fix.setLatitude(21.5433);
		fix.setLongitude(39.1728);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		PausedExecutorService background = new PausedExecutorService();
		// Holds the look-ups started by the GPS option until after the pause and resume.
		ShadowPausedAsyncTask.overrideExecutor(background);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		addBy(controller.get(), 0);
		// The screen goes off before the look-ups run, and comes back.
		controller.pause().resume();
		background.runAll();
		assertFormSaves(controller.get(), "Jeddah", "Asia/Riyadh");
	}

	@Test
	public void aCityTappedOnTheMapIsSaved() throws Exception {
		geocoderFinds("Cairo", 30.04, 31.24);
		MainActivity activity = TestSupport.launchMain();
		addBy(activity, 1);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MapActivity.class.getName(), request.getComponent().getClassName());

		// A tap on the map's stand-in view at 30 N 31 E.
		MapActivity map = Robolectric.buildActivity(MapActivity.class, request).setup().get();
		View world = pane(map, R.id.map).getView();
		// Maps the coordinates to a pixel as on an equirectangular world view: x = width × (31.24
		// + 180) / 360, about 0.587 of the width, and y = height × (90 − 30.04) / 180, about 0.333
		// of the height.
		float x = world.getWidth() * (31.24f + 180) / 360, y = world.getHeight() * (90 - 30.04f) / 180;
		world.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		world.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		// The map may finish only after background work, so waitFor polls for it.
		waitFor(map::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());

		// The map's result intent is delivered to MainActivity for the original request.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(map).getResultIntent());
		assertFormSaves(activity, "Cairo", "Africa/Cairo");
	}

	@Test
	public void theFormAddsEditsAndDeletesACityAndRefusesAnEmptyField() {
		MainActivity activity = TestSupport.launchMain();
		addBy(activity, 3);
		View form = form(activity);
		((EditText) form.findViewById(R.id.city_input_latitude)).setText("-");
		((EditText) form.findViewById(R.id.city_input_longitude)).setText("-0.1278");
		((EditText) form.findViewById(R.id.city_input_timeZone)).setText("Europe/London");
		((Spinner) form.findViewById(R.id.city_spinnre_calculationMethod)).setSelection(6);
		// The name field is still empty, so this save is refused.
		assertEquals(Arrays.asList("Makkah Asia/Riyadh"), save(activity, null));
		// a lone minus is no latitude
		assertEquals(Arrays.asList("Makkah Asia/Riyadh"), save(activity, "London"));
		((EditText) form.findViewById(R.id.city_input_latitude)).setText("51.5074");
		// With a real latitude, the same form now saves London.
		assertEquals(Arrays.asList("Makkah Asia/Riyadh", "London Europe/London"), save(activity, "London"));

		edit(activity, 1);
		assertEquals("London", text(form(activity), R.id.city_input_name));
		// Editing renames the stored city in place instead of adding another.
		assertEquals(Arrays.asList("Makkah Asia/Riyadh", "Greenwich Europe/London"), save(activity, "Greenwich"));

		edit(activity, 1);
		// The neutral button deletes the city and returns to the list.
		form(activity).findViewById(R.id.button_neutral).performClick();
		assertEquals(Arrays.asList("Makkah Asia/Riyadh"), stored());
		assertTrue(pane(activity, R.id.drawer_frame) instanceof CityListFragment);
	}

	@Test
	public void theCityDraggedFirstIsShownAsTheNewMainCity() {
		TestSupport.saveCity("Cairo", 30.0444, 31.2357, "Africa/Cairo", 3, 0);
		TestSupport.saveCity("Kuala Lumpur", 3.139, 101.6869, "Asia/Kuala_Lumpur", 6, 0);
		MainActivity activity = TestSupport.launchMain();
		assertEquals("Makkah", activity.getSupportActionBar().getTitle());
		((DragSortListView) pane(activity, R.id.drawer_frame).getView().findViewById(android.R.id.list)).moveItem(2, 0);
		idle();
		// Moving row 2 to row 0 makes Kuala Lumpur the main city, and the title follows without
		// relaunching.
		assertEquals("Kuala Lumpur", activity.getSupportActionBar().getTitle());
	}

	@Test
	public void aSouthernCityOpensInTheFormWithItsLatitude() {
		TestSupport.saveCity("Jakarta", -6.2088, 106.8456, "Asia/Jakarta", 6, 0);
		MainActivity activity = TestSupport.launchMain();
		edit(activity, 1);
		// The latitude field keeps the minus sign and the four decimals as stored.
		assertEquals("-6.2088", text(form(activity), R.id.city_input_latitude));
		// Saving unchanged keeps the southern city and adds no duplicate.
		assertEquals(Arrays.asList("Makkah Asia/Riyadh", "Jakarta Asia/Jakarta"), save(activity, null));
	}
}
