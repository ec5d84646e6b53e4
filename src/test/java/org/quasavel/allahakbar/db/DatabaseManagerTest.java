/*
 * Checks that DatabaseManager keeps city positions contiguous from 0 when a city moves up, moves
 * down or is deleted. It also checks that the table is read back unchanged after
 * TestSupport.resetDatabase. stored() turns the whole table into "position name" strings, so each
 * step compares the full order at once.
 */
package org.quasavel.allahakbar.db;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quasavel.TestSupport;
import org.quasavel.allahakbar.model.City;
import org.robolectric.RobolectricTestRunner;

/**
 * The stored cities: positions stay contiguous through moves both ways and deletes, and a new
 * DatabaseManager reads the same table back.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

	/**
	 * The list follows getAllCities' order, and each entry pairs a city's stored position with its
	 * name.
	 */
	private static List<String> stored() {
		List<String> rows = new ArrayList<String>();
		for (City city : DatabaseManager.getInstance().getAllCities()) {
			rows.add(city.getPosition() + " " + city.getName());
		}
		return rows;
	}

	@Test
	public void citiesKeepTheirOrderThroughMovesAndDeletesAndAreReadBack() {
		TestSupport.resetDatabase();
		City makkah = TestSupport.saveCity("Makkah", 21.4225, 39.8262, "Asia/Riyadh", 1, 0);
		TestSupport.saveCity("Cairo", 30.0444, 31.2357, "Africa/Cairo", 3, 0);
		TestSupport.saveCity("London", 51.5074, -0.1278, "Europe/London", 6, 0);
		City karachi = TestSupport.saveCity("Karachi", 24.8607, 67.0011, "Asia/Karachi", 2, 1);

		// Karachi moves from position 3 to 1, and Cairo and London each shift down one place.
		// Moving Makkah from 0 to 2 then shifts Karachi and Cairo up.
		DatabaseManager.getInstance().sortCity(karachi, 1);
		assertEquals(Arrays.asList("0 Makkah", "1 Karachi", "2 Cairo", "3 London"), stored());
		DatabaseManager.getInstance().sortCity(makkah, 2);
		assertEquals(Arrays.asList("0 Karachi", "1 Cairo", "2 Makkah", "3 London"), stored());
		// getCity(1) returns Cairo here, and removing it closes the gap, so London moves from 3 to
		// 2.
		DatabaseManager.getInstance().deleteCity(DatabaseManager.getInstance().getCity(1));
		assertEquals(Arrays.asList("0 Karachi", "1 Makkah", "2 London"), stored());

		// A new manager opens the same database file.
		TestSupport.resetDatabase();
		assertEquals(Arrays.asList("0 Karachi", "1 Makkah", "2 London"), stored());
		// The main city comes back with its zone and its calculation and juristic values intact
		// after the reload.
		City main = DatabaseManager.getInstance().getMainCity();
		assertEquals("Karachi Asia/Karachi 2 1", main.getName() + " " + main.getTimeZone() + " " + main.getCalculationMethod() + " " + main.getJuristicMethod());
	}
}
