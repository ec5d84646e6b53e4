/*
 * Drives WizardActivity under Robolectric the way a user would, clicking list rows, Next and
 * Previous, spinners and text fields, then checks the summary, the saved preferences, the stored
 * main city and that Finish starts MainActivity. Background look-ups go through a
 * PausedExecutorService, so each test decides when geocoding and time-zone work runs, and can
 * leave a page while that work is still pending. Every helper at the bottom idles the main looper
 * after acting, so the next assert sees the screen after its handlers have run.
 */
package org.quasavel.allahakbar.android.wizard;

import static org.quasavel.TestSupport.idle;
import static org.quasavel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.iabdullah.allahakbarlite.R;

import java.util.ArrayList;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quasavel.TestSupport;
import org.quasavel.allahakbar.android.activity.MainActivity;
import org.quasavel.allahakbar.android.app.ActivityHelper;
import org.quasavel.allahakbar.db.DatabaseManager;
import org.quasavel.allahakbar.model.City;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The first-run wizard driven through its pages: language, the ways to add the city, calendar,
 * notifications and the summary, ending with Finish.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestSupport.Places.class)
public class WizardActivityTest {

	/**
	 * Rebuilt in setUp for every test; all helpers find their views through it.
	 */
	private WizardActivity activity;
	/** Runs the background look-ups when a test says so. */
	private final PausedExecutorService background = new PausedExecutorService();

	/**
	 * The database and the shadow geocoder's results are cleared, and the AsyncTask executor is
	 * replaced, before the activity is built, because its first page may already queue work.
	 * setup() takes the activity through create, start and resume.
	 */
	@Before
	public void setUp() {
		TestSupport.resetDatabase();
		TestSupport.Places.places = new ArrayList<Address>();
		ShadowPausedAsyncTask.overrideExecutor(background);
		activity = Robolectric.buildActivity(WizardActivity.class).setup().get();
		idle();
	}

	@Test
	public void typedCityRunStoresChoicesAndOpensMain() {
		toCityStep(3);
		// the form's own order: the method is chosen last
		type("Lahore", "31.5204", "74.3587", "Asia/Karachi");
		select(R.id.city_spinnre_calculationMethod, 2);
		select(R.id.city_spinnre_juristicMethod, 2);
		next();
		pick(2); // Umm al-Qura
		next();
		pick(0); // fajr and dhuhr notifications
		pick(2);
		next();
		assertEquals("English", text(R.id.summary_language));
		assertEquals("Umm al-Qura", text(R.id.summary_calendar));
		assertEquals("Lahore", text(R.id.summary_city));
		assertEquals(activity.getString(R.string.button_finish), text(R.id.next_button));
		// The step strip is drawn into a bitmap and sampled just above its bottom edge. The last
		// segment, the summary now shown, must match the theme's selected colour within a summed
		// RGB difference of 3. The first segment, already passed, must be plain light grey.
		View strip = activity.findViewById(R.id.strip);
		Bitmap bitmap = Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888);
		strip.draw(new Canvas(bitmap));
		int y = strip.getHeight() - 2, theme = activity.getResources().getColor(ActivityHelper.getSelectedColor(activity));
		int last = bitmap.getPixel(strip.getWidth() - strip.getPaddingRight() - 2, y); // step 6 of 6, the one shown
		assertTrue(Math.abs(Color.red(theme) - Color.red(last)) + Math.abs(Color.green(theme) - Color.green(last))
				+ Math.abs(Color.blue(theme) - Color.blue(last)) <= 3);
		assertEquals(Color.LTGRAY, bitmap.getPixel(strip.getPaddingLeft() + 2, y));
		City city = complete();
		assertEquals("Lahore", city.getName());
		assertEquals(31.5204, city.getLatitude(), 1e-9);
		assertEquals(74.3587, city.getLongitude(), 1e-9);
		assertEquals("Asia/Karachi", city.getTimeZone());
		// The two spinners map positions to stored values differently: calculation position 2 is
		// stored as 2, but juristic position 2 is stored as 1.
		assertEquals(2, city.getCalculationMethod());
		assertEquals(1, city.getJuristicMethod());
		// The language is stored as its code and the calendar as its key. With fajr and dhuhr
		// picked, the general notifications switch is on as well.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals("en", prefs.getString(activity.getString(R.string.key_language), null));
		assertEquals("umm_alqura", prefs.getString(activity.getString(R.string.key_calendar), null));
		assertTrue(prefs.getBoolean(activity.getString(R.string.key_pref_fajr_notification), false)
				&& prefs.getBoolean(activity.getString(R.string.key_pref_dhuhr_notification), false)
				&& !prefs.getBoolean(activity.getString(R.string.key_pref_asr_notification), false)
				&& prefs.getBoolean(activity.getString(R.string.key_pref_notifications), false));
		assertTrue(prefs.getBoolean(WizardActivity.WIZARD_COPLETED, false));
	}

	@Test
	public void typedCityKeepsNextOffWhileAFieldIsEmpty() {
		// Here the method is chosen before the fields are typed, the reverse of the order in the
		// run above.
		toCityStep(3);
		select(R.id.city_spinnre_calculationMethod, 1);
		type("Riyadh", "24.7136", "46.6753", "");
		// Next needs all four fields. An empty time zone, and then an empty latitude, each keep it
		// off.
		assertFalse(activity.findViewById(R.id.next_button).isEnabled());
		type("Riyadh", "", "46.6753", "Asia/Riyadh");
		assertFalse(activity.findViewById(R.id.next_button).isEnabled());
		type("Riyadh", "24.7136", "46.6753", "Asia/Riyadh");
		assertTrue(activity.findViewById(R.id.next_button).isEnabled());
		// A lone minus is no latitude yet, and the page can still be left.
		type("Riyadh", "-", "46.6753", "Asia/Riyadh");
		assertFalse(activity.findViewById(R.id.next_button).isEnabled());
		// Previous still works while Next is off, and it returns to the list of ways to add the
		// city.
		previous();
		assertEquals(activity.getString(R.string.wizard_page_add_city), text(android.R.id.title));
	}

	@Test
	public void gpsWayFillsTheCityFromLocationGeocoderAndGeoNames() throws InterruptedException {
		TestSupport.startGeoNames();
		TestSupport.Places.places.add(address("Cairo", "Egypt", 30.0444, 31.2357));
		// GPS is enabled and every provider reports the same fix. Whichever provider the wizard
		// reads, it gets these coordinates, and the Places shadow turns them into Cairo, Egypt.
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(30.0444);
		location.setLongitude(31.2357);
		for (String provider : manager.getAllProviders()) {
			shadowOf(manager).setLastKnownLocation(provider, location);
		}
		toCityStep(0);
		waitForForm();
		// The Address carries no time zone or method, so Africa/Cairo and method 3 must come from
		// the wizard's look-ups after geocoding.
		City city = finish();
		assertEquals("Cairo", city.getName());
		assertEquals("Africa/Cairo", city.getTimeZone());
		assertEquals(3, city.getCalculationMethod());
	}

	@Test
	public void gpsOffShowsTheDialogWhoseCancelGoesBack() {
		// With GPS off, entering the GPS page shows an AlertDialog at once, and its negative
		// button leaves the page.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		toCityStep(0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(activity.getString(R.string.wizard_page_add_city), text(android.R.id.title));
	}

	@Test
	public void mapWayFillsTheCityFromTheLastTappedPoint() throws InterruptedException {
		TestSupport.startGeoNames();
		TestSupport.Places.places.add(address("Makkah", "Saudi Arabia", 21.4225, 39.8262));
		toCityStep(1);
		// A tap, then Previous before both look-ups have ended; back on the page, the map shows
		// again on "Choose another place" and a tap counts.
		tapMap(21.4225, 39.8262);
		// Only the first queued look-up runs before Previous. runAll lets the rest finish after
		// the page is left, and the page must still work when it is entered again.
		background.runNext();
		activity.findViewById(R.id.prev_button).performClick();
		background.runAll();
		idle();
		// The add-city list still has the map option selected, so Next enters the map page again.
		next();
		activity.findViewById(R.id.city_reset_button).performClick();
		idle();
		tapMap(21.4225, 39.8262);
		waitForForm();
		assertEquals("Makkah", text(R.id.city_input_name));
		// "Choose another place", then a tap on Cairo
		activity.findViewById(R.id.city_reset_button).performClick();
		idle();
		// After the reset, Next stays off until a new place yields a form.
		assertFalse(activity.findViewById(R.id.next_button).isEnabled());
		// The shadow geocoder now answers Cairo, so this tap must give a fresh result and not the
		// earlier Makkah one.
		TestSupport.Places.places.set(0, address("Cairo", "Egypt", 30.0444, 31.2357));
		tapMap(30.0444, 31.2357);
		waitForForm();
		City city = finish();
		assertEquals("Cairo", city.getName());
		// The loose 0.5 tolerance allows for the tap landing within a pixel of Cairo rather than
		// exactly on it.
		assertEquals(30.0444, city.getLatitude(), 0.5);
		assertEquals("Africa/Cairo", city.getTimeZone());
		assertEquals(3, city.getCalculationMethod());
	}

	/**
	 * Turns a coordinate into a tap on the map view. The view is taken to span longitude -180..180
	 * from left to right and latitude 90..-90 from top to bottom, linearly. For Makkah, x is
	 * (39.8262+180)/360 ≈ 0.611 of the width and y is (90-21.4225)/180 ≈ 0.381 of the height. A
	 * down and an up at the same point make the tap.
	 */
	private void tapMap(double latitude, double longitude) {
		// The touchable map is the first child of the wizard_map container.
		View map = ((ViewGroup) activity.findViewById(R.id.wizard_map)).getChildAt(0);
		float x = (float) ((longitude + 180) / 360 * map.getWidth());
		float y = (float) ((90 - latitude) / 180 * map.getHeight());
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void nameWayFillsTheCityFromThePickedResult() throws InterruptedException {
		TestSupport.startGeoNames();
		TestSupport.Places.places.add(address("Istanbul", "Turkey", 41.0082, 28.9784));
		toCityStep(2);
		// Picked, then Previous before its time zone has come.
		search("Istanbul").performClick();
		// Previous is pressed while the picked row's time-zone look-up is still queued; runAll
		// then finishes it off the page.
		activity.findViewById(R.id.prev_button).performClick();
		background.runAll();
		idle();
		next();
		// While a second search runs, Istanbul stays listed and is the city picked.
		search("Istanbul");
		// The geocoder is switched to Ankara before the new search, and only one background task
		// is run. The list therefore still holds the Istanbul result when its row is read and
		// clicked.
		TestSupport.Places.places.set(0, address("Ankara", "Turkey", 39.9334, 32.8597));
		((EditText) activity.findViewById(R.id.edittext_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		background.runNext();
		ListView list = (ListView) activity.findViewById(R.id.list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Istanbul", ((TextView) row.findViewById(R.id.text_city_name)).getText().toString());
		row.performClick();
		idle();
		waitForForm();
		City city = finish();
		assertEquals("Istanbul", city.getName());
		assertEquals("Europe/Istanbul", city.getTimeZone());
		// 6 is the method the wizard is expected to give Istanbul.
		assertEquals(6, city.getCalculationMethod());
	}

	@Test
	public void arabicShowsArabicTexts() {
		// Language row 2 switches the texts at once, before Next; toCityStep uses row 1, which is
		// English.
		pick(2);
		assertEquals("مرحبًا: اختر لغتك", text(android.R.id.title));
		assertEquals("التالي", text(R.id.next_button));
		next();
		assertEquals("كيف تريد إضافة مدينتك؟", text(android.R.id.title));
	}

	/** Searches by name and returns the first result's row, showing the country. */
	private View search(String name) {
		EditText search = (EditText) activity.findViewById(R.id.edittext_search);
		search.setText(name);
		// The IME search action starts the look-up. runAll finishes every queued task so the
		// adapter holds the results before the row is built.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		background.runAll();
		idle();
		ListView list = (ListView) activity.findViewById(R.id.list);
		// The row is built straight from the adapter at position 0, so it does not depend on the
		// ListView having laid out children.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Turkey", ((TextView) row.findViewById(R.id.text_city_country)).getText().toString());
		return row;
	}

	/** English, then the add-city option (0 GPS, 1 map, 2 name, 3 by hand). */
	private void toCityStep(int option) {
		pick(1);
		next();
		pick(option);
		next();
	}

	/** Goes on from the city step through calendar and notifications to the summary and Finish. */
	private City finish() {
		// Leaves the city page, takes calendar row 0, passes notifications with none picked, and
		// reaches the summary.
		next();
		pick(0);
		next();
		next();
		return complete();
	}

	/** Finish on the summary: opens MainActivity and leaves; returns the stored main city. */
	private City complete() {
		// On the summary page, Next is the Finish button.
		next();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		return DatabaseManager.getInstance().getMainCity();
	}

	/** Lets the background look-ups run (at most 30 s) until the form is shown; Next is then on. */
	private void waitForForm() throws InterruptedException {
		// runAll comes first because nothing queued on the paused executor runs by itself.
		background.runAll();
		waitFor(() -> activity.findViewById(R.id.wizard_form).getVisibility() == View.VISIBLE);
		assertTrue(activity.findViewById(R.id.next_button).isEnabled());
	}


	/**
	 * Clicks the row through the shadow, as a user's tap would, on whichever list the current page
	 * shows under android.R.id.list.
	 */
	private void pick(int position) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		shadowOf(list).performItemClick(position);
		idle();
	}

	private void previous() {
		activity.findViewById(R.id.prev_button).performClick();
		idle();
	}

	/**
	 * The enabled check comes first because performClick calls the listener even on a disabled
	 * button. Without it, a test could move past a page a user could not leave.
	 */
	private void next() {
		Button next = (Button) activity.findViewById(R.id.next_button);
		assertTrue(next.isEnabled());
		next.performClick();
		idle();
	}

	private void select(int spinner, int position) {
		((Spinner) activity.findViewById(spinner)).setSelection(position);
		idle();
	}
	/**
	 * Fills all four fields in one go; Next is checked only after the last field is set.
	 */
	private void type(String name, String latitude, String longitude, String timeZone) {
		((EditText) activity.findViewById(R.id.city_input_name)).setText(name);
		((EditText) activity.findViewById(R.id.city_input_latitude)).setText(latitude);
		((EditText) activity.findViewById(R.id.city_input_longitude)).setText(longitude);
		((EditText) activity.findViewById(R.id.city_input_timeZone)).setText(timeZone);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Sets only the locality, the country and the coordinates, which are the parts the wizard's
	 * results are checked against.
	 */
	private static Address address(String locality, String country, double latitude, double longitude) {
		Address address = new Address(Locale.US);
		address.setLocality(locality);
		address.setCountryName(country);
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		return address;
	}

}
