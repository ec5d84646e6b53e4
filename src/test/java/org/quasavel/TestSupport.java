package org.quasavel;

import java.lang.reflect.Field;

import org.quasavel.allahakbar.db.DatabaseManager;
import org.quasavel.allahakbar.model.City;
import org.quasavel.stubs.GeoNamesServer;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: a fresh database for each test's application, stored cities, and the
 * GeoNames replacement behind the JVM's proxy setting.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/** Drops the process-wide DatabaseManager, which would otherwise keep an earlier test's database. */
	public static void resetDatabase() {
		try {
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

	/** Starts the GeoNames replacement once and points the app's HTTP requests at it. */
	public static void startGeoNames() {
		try {
			GeoNamesServer.start();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}
}
