/*
 * ORMLite-mapped row of the CITY table. It holds the name, coordinates, a time-zone string,
 * calculation and juristic method codes, a list position and a DST value. Identity rests on the
 * generated id alone. equalsForReinit compares the fields that describe the location and its
 * method settings.
 */
package org.quasavel.allahakbar.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "CITY")
public class City implements Serializable{

	/**
	 * Stays 0 until the row is created; DatabaseManager.saveCity uses 0 to choose insert over
	 * update.
	 */
	@DatabaseField(generatedId=true, columnName = "CITY_ID")
	private long id;

	@DatabaseField(columnName = "CITY_NAME")
	private String name;

	@DatabaseField(columnName = "CITY_LATITUDE")
	private double latitude;

	@DatabaseField(columnName = "CITY_LONGITUDE")
	private double longitude;

	@DatabaseField(columnName = "CITY_TIME_ZONE")
	private String timeZone;

	/**
	 * Defaults to -1 until a method is set; the juristic method below does the same.
	 */
	@DatabaseField(columnName = "CITY_CALCULATION_METHOD")
	private int calculationMethod = -1;

	@DatabaseField(columnName = "CITY_JURISTIC_METHOD")
	private int juristicMethod = -1;

	/**
	 * Zero-based display order, kept consecutive by DatabaseManager.
	 */
	@DatabaseField(columnName = "CITY_POSITION")
	private int position;

	// Daylight Saving Time
	@DatabaseField(columnName = "CITY_DST")
	private int dst;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getCalculationMethod() {
		return calculationMethod;
	}

	public void setCalculationMethod(int calculationMethod) {
		this.calculationMethod = calculationMethod;
	}

	public int getJuristicMethod() {
		return juristicMethod;
	}

	public void setJuristicMethod(int juristicMethod) {
		this.juristicMethod = juristicMethod;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public int getPosition() {
		return position;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getDst() {
		return dst;
	}

	public void setDst(int dst) {
		this.dst = dst;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public boolean equals(Object o) {
		// Compares only ids, so two cities that were never stored (both id 0) are equal.
		City city = (City)o;
		return city.id == this.id;
	}

	/**
	 * Name and position are not compared, so a rename or reorder still counts as equal. The
	 * argument's timeZone must be non-null.
	 */
	public boolean equalsForReinit(Object o) {
		City city = (City)o;
		if (city.id != this.id) return false;
		if (city.latitude != this.latitude) return false;
		if (city.longitude != this.longitude) return false;
		if (!city.timeZone.equals(this.timeZone)) return false;
		if (city.calculationMethod != this.calculationMethod) return false;
		if (city.juristicMethod != this.juristicMethod) return false;
		if (city.dst != this.dst) return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Uses only id, matching equals.
		return (int)id;
	}

	@Override
	public String toString() {
		return id + " : " + name;
	}
}
