package org.quasavel.allahakbar.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.iabdullah.allahakbarlite.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.quasavel.allahakbar.android.app.ActivityHelper;
import org.quasavel.allahakbar.db.DatabaseManager;
import org.quasavel.allahakbar.model.City;
import org.quasavel.android.widget.CompassView;
import org.quasavel.islamic.pray.Qibla;

/**
 * Shows the device heading and the qibla bearing. The bearing is taken from the last known
 * location, or from the main city when there is none.
 */
public class QiblaActivity extends SherlockFragmentActivity implements SensorEventListener {

	private City mCity;
	private TextView mNorthText, mQiblaText;
	private SensorManager sensorManager;
	private DecimalFormat numberFormat;
	private CompassView mCompass;
	boolean sensorFound = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActivityHelper.setTheme(this);
		ActivityHelper.Localize(this);
		super.onCreate(savedInstanceState);
		// Simple preferences means a non-extra-large screen or a pre-3.0 device, and that is where
		// the screen is locked to portrait.
		if (SettingsActivity.isSimplePreferences(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		DatabaseManager.init(this);
		mCity = DatabaseManager.getInstance().getMainCity();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_qibla);

		// The cast relies on the default-locale NumberFormat being a DecimalFormat.
		numberFormat = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
		numberFormat.setGroupingUsed(false);
		// Two decimals at most and no grouping, with the locale's decimal separator. For example,
		// 123.456 is shown as 123.46.
		numberFormat.applyPattern("##.##");

		// find the textViews
		mNorthText = (TextView) findViewById(R.id.text_degree_north);
		mQiblaText = (TextView) findViewById(R.id.text_degree_qibla);

		// find the compass view
		mCompass = (CompassView) findViewById(R.id.mycompass);

		// initialize your android device sensor capabilities
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	protected void onResume() {
		ActivityHelper.setTheme(this);
		ActivityHelper.Localize(this);
		super.onResume();
		getSupportActionBar().setTitle(R.string.menu_qibla);
		// Without an orientation sensor no listener is registered and the display is never
		// updated. sensorFound keeps onPause from unregistering in that case.
		List<Sensor> mySensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
		if (mySensors.size() > 0) {
			sensorManager.registerListener(this, mySensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
			sensorFound = true;
		}
	}

	// Unregister the sensor when the activity pauses.
	@Override
	protected void onPause() {
		if (sensorFound) {
			// to stop the listener and save battery
			sensorManager.unregisterListener(this);
		}
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				// This ID represents the Home or Up button. In the case of this
				// activity, the
				// Up button is shown. Use NavUtils to allow users
				// to navigate up one level in the application structure.
				NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class));
				retval = true;
				break;
		}
		return retval ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	// This function is called every time the value obtained from the device
	// sensor changes
	@Override
	public void onSensorChanged(SensorEvent event) {
		float bearing;
		// set the compass dial in relation to the qibla
		float az = event.values[0]; // orientation around the Z axis (0<=azimuth
									// angle<360)
		Location loc = getGPS();
		float qibla;
		// The heading is the raw azimuth in both branches; only the source of the qibla position
		// changes.
		if (loc == null) {
			bearing = az;
			qibla = (float) Qibla.NORTH(mCity.getLatitude(), mCity.getLongitude());
		} else {
			bearing = az;
			qibla = (float) Qibla.NORTH(loc.getLatitude(), loc.getLongitude());
		}
		mNorthText.setText(numberFormat.format(bearing));
		// Qibla.NORTH runs from -180 to 180: the bearing is shown from 0 to 360, as the heading
		mQiblaText.setText(numberFormat.format((qibla + 360) % 360));
		mCompass.update(bearing, qibla);
	}

	// returns the last known location from any enabled provider, or null
	private Location getGPS() {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		List<String> providers = lm.getProviders(true);
		Location l = null;
		// Enabled providers are tried from last to first, and the first non-null location wins.
		for (int i = providers.size() - 1; i >= 0; i--) {
			l = lm.getLastKnownLocation(providers.get(i));
			if (l != null)
				break;
		}
		return l;
	}

}
