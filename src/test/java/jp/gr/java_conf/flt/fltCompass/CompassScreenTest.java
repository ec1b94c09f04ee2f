/*
 * Robolectric tests of the main compass screen: it is started the way the launcher starts it, then
 * its saved design, its layout, its handling of accelerometer and magnetic readings and its redraw
 * timer are checked. A sensor reading sets orientDegree at once, while a timer smooths before_data
 * towards it with move_average, and setOrientation shows the sector letters in textView9, the
 * whole degrees in textView10 and turns the needle. Pausing, resuming and stopping check that
 * updates cease after onStop. The static helpers here are also used by MenuScreensTest.
 */
package jp.gr.java_conf.flt.fltCompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class CompassScreenTest {

	/** Starts the activity that the manifest's MAIN/LAUNCHER entry names, as the launcher does. */
	@SuppressWarnings("unchecked")
	static ActivityController<FltCompassActivity> launch() throws Exception {
		// Resolves the class from the manifest's launcher intent rather than naming it, so a
		// change to the launcher entry shows up here. setup() runs the activity through create,
		// start, resume and visible.
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<?> cls = Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity((Class<FltCompassActivity>) cls, intent).setup();
	}

	static int backgroundOf(FltCompassActivity a) {
		// The background must be a ColorDrawable, or the cast throws.
		return ((ColorDrawable) a.BackLayout.getBackground()).getColor();
	}

	static int backImageOf(FltCompassActivity a) {
		// The shadow keeps the resource id the drawable was loaded from, so it can be compared
		// with R.drawable ids.
		return shadowOf(a.Image2.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void firstStartSavesAndShowsTheFirstDesign() throws Exception {
		FltCompassActivity a = launch().get();

		assertEquals("classic", PreferenceManager.getDefaultSharedPreferences(a).getString("list_compass", null));
		assertEquals(Color.rgb(20, 40, 60), backgroundOf(a));
		assertEquals(R.drawable.classic_back, backImageOf(a));
		// Integer arithmetic, e.g. a 480 by 800 window gives 480 * 2 / 3 = 320.
		int side = Math.min(a.windowWidth, a.windowHeight) * 2 / 3;
		assertEquals(side, a.resizedBitmap.getWidth());
		assertEquals(side, a.resizedBitmap.getHeight());
		// The needle view is the bitmap's size and stands over the centre of the back image.
		assertEquals(side, a.Image1.getWidth());
		// The tolerance of one pixel absorbs the integer division in the needle's centre.
		assertEquals(a.Image2.getLeft() + a.Image2.getWidth() / 2f, a.Image1.getLeft() + a.Image1.getWidth() / 2, 1);
		assertEquals(a.Image2.getTop() + a.Image2.getHeight() / 2f, a.Image1.getTop() + a.Image1.getHeight() / 2, 1);
		assertEquals(a.getString(R.string.app_name), a.getActionBar().getTitle());
	}

	@Test
	public void sensorReadingsTurnTheNeedleAndShowTheHeading() throws Exception {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager sensors = shadowOf(sm);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// The sensors must exist before launch, since the activity registers its listener while
		// starting.
		sensors.addSensor(acc);
		sensors.addSensor(mag);
		ActivityController<FltCompassActivity> controller = launch();
		FltCompassActivity a = controller.get();
		assertTrue(sensors.hasListener(a, acc));
		assertTrue(sensors.hasListener(a, mag));

		// Lying flat with the top of the phone to the east: the field's north points to -x.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(acc).setTimestamp(1).setValues(new float[] {0, 0, 9.8f}).build());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(mag).setTimestamp(2).setValues(new float[] {-20, 0, -40}).build());
		// The raw heading is set directly by the callback, before any smoothing.
		assertEquals(90, a.orientDegree, 0.01);

		// The 80 ms timer smooths the heading towards 90 until the sector turns to E.
		for (int i = 0; i < 50 && !"  E".equals(a.textView9.getText().toString()); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("  E", a.textView9.getText().toString());
		float shown = a.before_data;
		// The loop stops on the first smoothed value in the E sector, which starts at 67.5, so it
		// is still below the target of 90.
		assertTrue(shown > 67.5 && shown < 90);
		// The cast truncates, e.g. 68.7 is shown as 68°.
		assertEquals((int) shown + "°", a.textView10.getText().toString());

		// The needle turns against the heading about its own centre.
		float c = a.Image1.getWidth() / 2;
		float[] points = {c, c, c, 0};
		a.Image1.getImageMatrix().mapPoints(points);
		double rad = Math.toRadians(shown);
		assertEquals(c, points[0], 0.01);
		assertEquals(c, points[1], 0.01);
		assertEquals(c - c * Math.sin(rad), points[2], 0.5);
		assertEquals(c - c * Math.cos(rad), points[3], 0.5);

		// A pause and resume, as when a window covers part of the screen, leaves one timer;
		// onStop unregisters the listener and stops it.
		controller.pause().resume().pause().stop();
		assertFalse(sensors.hasListener(a));
		ShadowLooper.idleMainLooper(); // runs what the timer posted before it stopped
		String degrees = a.textView10.getText().toString();
		// After stop, a new heading and over three 80 ms periods of waiting must leave the degree
		// text as it was.
		a.orientDegree = 200;
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(degrees, a.textView10.getText().toString());
	}

	@Test
	public void reverseLandscapeMeasuresFromTheTopOfTheScreenWithTheFaceUp() throws Exception {
		FltCompassActivity a = launch().get();
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		// Lying flat with the top of the phone to the north: the top of the screen points west.
		float[] R = new float[16];
		// A 16-element array asks for the 4 by 4 form of the rotation matrix.
		SensorManager.getRotationMatrix(R, null, new float[] {0, 0, 9.8f}, new float[] {0, 20, -40});
		float[] out = new float[3];
		a.calcActualOrientation(R, out);
		// Angles come back in radians.
		assertEquals(-90, Math.toDegrees(out[0]), 0.01);
		assertEquals(0, Math.toDegrees(out[1]), 0.01);
		assertEquals(0, Math.toDegrees(out[2]), 0.01);
	}

	@Test
	public void movingAverageCrossesNorthBothWaysAndRestartsWhenNoBranchFits() {
		FltCompassActivity a = new FltCompassActivity();
		a.before_data = 350;
		// Crossing north upwards: 350 + (370 - 350) / 10 = 352.
		assertEquals(352, a.move_average(10), 0.01);
		a.before_data = 10;
		// Crossing north downwards: 10 + (-10 - 10) / 10 = 8.
		assertEquals(8, a.move_average(350), 0.01);
		a.before_data = Float.NaN;
		// With NaN no comparison holds, so the new value is taken as it is and stored.
		assertEquals(90, a.move_average(90), 0);
		assertEquals(90, a.before_data, 0);
	}

	@Test
	public void directionTextChangesAtTheSectorEdges() throws Exception {
		FltCompassActivity a = launch().get();
		// Each sector starts inclusively at 22.5 + 45k, e.g. 22.4 is still N and 337.5 is N again.
		Object[][] cases = {{22.4f, "  N"}, {22.5f, "NE"}, {67.5f, "  E"}, {112.5f, "SE"}, {157.5f, "  S"},
				{202.5f, "SW"}, {247.5f, "  W"}, {292.5f, "NW"}, {337.4f, "NW"}, {337.5f, "  N"}};
		for (Object[] c : cases) {
			a.before_data = a.orientDegree = (Float) c[0];
			a.setOrientation();
			assertEquals("at " + c[0], c[1], a.textView9.getText().toString());
		}
	}

	@Test
	public void savedValueThatIsNoDesignFallsBackToTheAndroidDesign() throws Exception {
		// commit() writes synchronously, so the activity reads the unknown design when it starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("list_compass", "sepia").commit();
		FltCompassActivity a = launch().get();
		assertEquals(Color.rgb(20, 40, 60), backgroundOf(a));
		assertEquals(R.drawable.android_back, backImageOf(a));
	}
}
