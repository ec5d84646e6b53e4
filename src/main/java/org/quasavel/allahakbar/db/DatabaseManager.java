/*
 * Process-wide single access point to the City table, built on a DatabaseHelper. It keeps
 * CITY_POSITION a run of consecutive numbers from 0: new cities go to the end, deleting closes the
 * gap, and sorting shifts the rows in between. init must run before getInstance. SQLExceptions are
 * printed and swallowed, so callers get null or false instead.
 */
package org.quasavel.allahakbar.db;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import org.quasavel.allahakbar.model.City;

public class DatabaseManager {

	static private DatabaseManager instance;

	/**
	 * Only the first call creates the instance; later calls ignore their Context.
	 */
	static public void init(Context ctx){
		if (null==instance){
			instance = new DatabaseManager(ctx);
		}
	}

	/**
	 * Null until init has run.
	 */
	static public DatabaseManager getInstance(){
		return instance;
	}

	private DatabaseHelper helper;
	private DatabaseManager(Context ctx){
		helper = new DatabaseHelper(ctx);
	}

	private DatabaseHelper getHelper(){
		return helper;
	}

	public List<City> getAllCities() {
		List<City> citiesList = null;
		try {
			// Ascending by position; stays null when the query throws.
			citiesList = getHelper().getCityDao().queryBuilder().orderBy("CITY_POSITION", true).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return citiesList;
	}

	public City getMainCity() {
		City city = null;
		try {
			QueryBuilder<City, Long> queryBuilder = getHelper().getCityDao().queryBuilder();
			queryBuilder.orderBy("CITY_POSITION", true);

			// Takes the first row of the ordered query, or null when the table is empty.
			for (City mCity : queryBuilder.query()) {
				city = mCity;
				break;
			}

			return city;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return city;
	}

	public City getCity(long id) {
		City city = null;
		try {			
			// Checking idExists first makes an unknown id give null.
			if(getHelper().getCityDao().idExists(id)){
				city = getHelper().getCityDao().queryForId(id);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return city;
	}

	public City getCity(int position) {
		City city = null;
		try {
			List<City> list = getHelper().getCityDao().queryForEq("CITY_POSITION", position);

			// If several rows share the position, the last one returned is kept.
			for(City mCity : list) {
				city = mCity;
			}

			return city;

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return city;
	}

	/**
	 * @return true if the city was stored
	 */
	public boolean saveCity(City city) {
		try {
			// An id of 0 means the row was never stored, so it is inserted at the end: with three
			// cities at 0, 1 and 2, the new one gets position 3.
			if (city.getId() == 0) {
				city.setPosition(getAllCities().size());
				getHelper().getCityDao().create(city);
			} else
				getHelper().getCityDao().update(city);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean deleteCity(City city) {
		boolean result = true;

		try {
			getHelper().getCityDao().delete(city);

			// Closes the gap: deleting position 1 from 0..3 moves 2 and 3 down to 1 and 2.
			getHelper().getCityDao().executeRaw("UPDATE CITY SET CITY_POSITION = (CITY_POSITION - 1) WHERE CITY_POSITION > ?", city.getPosition()+"");

		} catch (SQLException e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	public void sortCity(City city, int newPosition) {

		try {
			int originalPosition = city.getPosition();

			String statement = "";
			// Moving 4 to 1 adds one to positions 1..3, and moving 1 to 4 takes one from 2..4.
			// Neither range includes the city's own old position, so its row is left for the
			// update below.
			if (originalPosition > newPosition) {
				statement = "UPDATE CITY SET CITY_POSITION = (CITY_POSITION + 1) WHERE CITY_POSITION < " + originalPosition + " AND CITY_POSITION >= " + newPosition;
			} else {
				statement = "UPDATE CITY SET CITY_POSITION = (CITY_POSITION - 1) WHERE CITY_POSITION > " + originalPosition + " AND CITY_POSITION <= " + newPosition;
			}

			getHelper().getCityDao().executeRaw(statement);

			city.setPosition(newPosition);
			getHelper().getCityDao().update(city);
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}
}
