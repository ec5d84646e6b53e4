/*
 * Static helpers that the Robolectric tests call in setUp and while driving screens. resetDatabase
 * gives each test application its own DatabaseManager, and afterWizard builds on it to reach the
 * app's normal starting state. waitFor pumps the main looper while it polls a condition.
 */
package org.quasavel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import android.preference.PreferenceManager;

import com.iabdullah.allahakbarlite.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.quasavel.allahakbar.android.activity.MainActivity;
import org.quasavel.allahakbar.android.wizard.WizardActivity;
import org.quasavel.allahakbar.db.DatabaseManager;
import org.quasavel.allahakbar.model.City;
import org.quasavel.stubs.GeoNamesServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * What the tests share: a fresh database for each test's application, stored cities, the
 * GeoNames replacement behind the JVM's proxy setting, the places the Geocoder finds, and waiting
 * for the app's background tasks.
 */
public final class TestSupport {

	/**
	 * Robolectric's Geocoder keeps its answers per instance and the app makes its own, so the places
	 * every Geocoder finds are set here (with @Config(shadows = TestSupport.Places.class)).
	 */
	@Implements(Geocoder.class)
	public static class Places {
		/**
		 * The list is static and shared by all Geocoder instances and all tests. Each test
		 * replaces the whole list before searching, and the same list answers both look-ups.
		 */
		public static List<Address> places = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return places;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			return places;
		}
	}

	private TestSupport() {
	}

	/** Drops the process-wide DatabaseManager, which would otherwise keep an earlier test's database. */
	public static void resetDatabase() {
		try {
			// A renamed or missing instance field fails the test through AssertionError instead of
			// silently leaving the old manager in place.
			Field instance = DatabaseManager.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		DatabaseManager.init(RuntimeEnvironment.getApplication());
	}

	/** Stores a city as the city form does and returns it with its id and position. */
	public static City saveCity(String name, double latitude, double longitude, String timeZone, int calculationMethod, int juristicMethod) {
		City city = new City();
		city.setName(name);
		city.setLatitude(latitude);
		city.setLongitude(longitude);
		city.setTimeZone(timeZone);
		city.setCalculationMethod(calculationMethod);
		city.setJuristicMethod(juristicMethod);
		DatabaseManager.getInstance().saveCity(city);
		return city;
	}

	/**
	 * The state after the wizard: its flag, the 24-hour time format and Makkah as the main city,
	 * which is returned.
	 */
	public static City afterWizard() {
		resetDatabase();
		// commit, not apply, so both values are written before any activity reads them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(WizardActivity.WIZARD_COPLETED, true)
				.putString(RuntimeEnvironment.getApplication().getString(R.string.key_time_format), "HH:mm").commit();
		// Method id 1 is CalculationMethod.Makkah and 0 is JuristicMethod.Shafii, which PrayTime
		// later reads from this city.
		return saveCity("Makkah", 21.4225, 39.8262, "Asia/Riyadh", 1, 0);
	}

	public static MainActivity launchMain() {
		// setup runs create, start and resume; idle then lets anything they posted finish.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	/** Starts the GeoNames replacement once and points the app's HTTP requests at it. */
	public static void startGeoNames() {
		try {
			GeoNamesServer.start();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's background tasks (Geocoder, GeoNames) end and their results arrive. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 600 times at 50 ms, about 30 s, pumping the main looper each round so
		// results posted by background threads are handled. The final assertion fails the test on
		// timeout.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
