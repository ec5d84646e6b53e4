/*
 * Tests the qibla screen under Robolectric by feeding fake orientation events through the shadow
 * sensor manager. Each test registers the orientation sensor before building the activity and then
 * reads the result back from the degree text views and from a bitmap of the compass. A last known
 * GPS location, when present, takes the place of the saved city as the origin of the bearing.
 */
package org.quasavel.allahakbar.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.iabdullah.allahakbarlite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quasavel.TestSupport;
import org.quasavel.android.widget.CompassView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QiblaActivityTest {
	/**
	 * Shared with the helpers, so the sensor list and the registered listeners carry through a
	 * whole test.
	 */
	private ShadowSensorManager sensors;
	private Sensor orientation;

	@Before
	public void setUp() {
		TestSupport.resetDatabase();
		TestSupport.saveCity("London", 51.5074, -0.1278, "Europe/London", 4, 1);
		sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		// Registered by the test itself, and not here, so one test can also run without any
		// orientation sensor.
		orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
	}

	private static double shown(QiblaActivity activity, int id) {
		// Parses the whole view text, so it is only used on views the activity has filled; an
		// empty text would throw here.
		return Double.parseDouble(((TextView) activity.findViewById(id)).getText().toString());
	}

	private static Bitmap draw(CompassView compass) {
		// Uses the compass's laid-out size, so the activity must have gone through setup before
		// this is called.
		Bitmap bitmap = Bitmap.createBitmap(compass.getWidth(), compass.getHeight(), Bitmap.Config.ARGB_8888);
		compass.draw(new Canvas(bitmap));
		return bitmap;
	}

	private void turnTo(float azimuth) {
		// Only the azimuth value is set; pitch and roll stay zero.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
				.setValues(new float[] { azimuth, 0, 0 }).build());
	}

	@Test
	public void sensorTurnsTheCompassAndTheMainCitysQiblaIsShown() {
		// Added before setup so the activity finds the sensor when it starts and registers for it.
		sensors.addSensor(orientation);
		ActivityController<QiblaActivity> controller = Robolectric.buildActivity(QiblaActivity.class).setup();
		QiblaActivity activity = controller.get();
		assertTrue(sensors.hasListener(activity, orientation));
		CompassView compass = (CompassView) activity.findViewById(R.id.mycompass);

		turnTo(0);
		Bitmap north = draw(compass);
		// Facing north, the green qibla pointer stands at the bearing, clockwise from the top.
		double x = 0, y = 0, n = 0;
		// Averages the offsets of green-dominant pixels from the centre; atan2(x, -y) gives the
		// angle clockwise from the top because screen y grows downward, e.g. a pixel straight
		// right of centre gives x>0, y=0 and so 90 degrees.
		for (int i = 0; i < north.getWidth(); i++)
			for (int j = 0; j < north.getHeight(); j++)
				if (Color.green(north.getPixel(i, j)) > Color.red(north.getPixel(i, j)) + 60) {
					x += i - north.getWidth() / 2.0;
					y += j - north.getHeight() / 2.0;
					n++;
				}
		assertEquals(118.99, Math.toDegrees(Math.atan2(x / n, -y / n)), 2);
		turnTo(90.5f);
		assertEquals(90.5, shown(activity, R.id.text_degree_north), 0.001);
		// the great-circle bearing of the Kaaba from London, clockwise from north
		assertEquals(118.99, shown(activity, R.id.text_degree_qibla), 0.01);
		// The first bitmap was drawn at azimuth 0, so a redraw after turning to 90.5 must differ.
		assertFalse(north.sameAs(draw(compass)));

		controller.pause();
		assertFalse(sensors.hasListener(activity));
	}

	@Test
	public void lastKnownLocationWinsOverTheCityAndNoSensorMeansNoListener() {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location jakarta = new Location(LocationManager.GPS_PROVIDER);
		jakarta.setLatitude(-6.2);
		jakarta.setLongitude(106.8);
		// The enabled provider and its last fix are in place before the activity is built, and
		// they replace London as the origin.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, jakarta);
		sensors.addSensor(orientation);
		QiblaActivity activity = Robolectric.buildActivity(QiblaActivity.class).setup().get();
		turnTo(10);
		// 295 degrees clockwise from Jakarta
		assertEquals(295.16, shown(activity, R.id.text_degree_qibla), 0.01);

		// The second activity is built with no orientation sensor, so it registers nothing and
		// leaves the qibla text unset.
		sensors.removeSensor(orientation);
		QiblaActivity blind = Robolectric.buildActivity(QiblaActivity.class).setup().pause().get();
		assertFalse(sensors.hasListener(blind));
		assertEquals("", ((TextView) blind.findViewById(R.id.text_degree_qibla)).getText().toString());
	}
}
