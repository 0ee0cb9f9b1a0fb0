/*
 * Robolectric tests for choosing an itinerary and run mode, building a route to a spoken
 * destination, reading a Bluetooth GPS and the compass, and validating the audio options dialog.
 * The helpers write GPX files to the cache directory, build locations and poll the main looper
 * until work from other threads lands. The navigation and engine tests reuse writeGpx, await,
 * location and field.
 */
package org.solsafen.argusfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelUuid;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.RadioButton;

import directions.DirectionsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** Input selection, the run-mode dialog, a new destination, the Bluetooth GPS and the audio options dialog. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
	/**
	 * One waypoint and a three-point track: a start, a point 0.001 degrees east of it and one
	 * 0.001 degrees north of that.
	 */
	static final String GPX = "<?xml version=\"1.0\"?><gpx><wpt lat=\"43.2600\" lon=\"-2.9340\"/><trk><trkseg>"
			+ "<trkpt lat=\"43.2600\" lon=\"-2.9350\"/><trkpt lat=\"43.2600\" lon=\"-2.9340\"/>"
			+ "<trkpt lat=\"43.2610\" lon=\"-2.9340\"/></trkseg></trk></gpx>";

	/**
	 * Writes into the app's cache directory, replacing any file of that name, and returns the
	 * absolute path the activities take as their GPX extra.
	 */
	static String writeGpx(String name, String content) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileWriter out = new FileWriter(file);
		out.write(content);
		out.close();
		return file.getAbsolutePath();
	}

	/** Runs the main looper until the condition holds, for work done on other threads. */
	static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Up to 200 rounds of 25 ms, about five seconds, each idling the main looper so that
		// messages and task results posted by background threads get delivered; if the condition
		// still fails, the assertion ends the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("condition not reached", condition.getAsBoolean());
	}

	static Location location(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	@Test
	public void myItinerariesNeedANetwork() {
		InputSelectionActivity activity = Robolectric.buildActivity(InputSelectionActivity.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		activity.findViewById(R.id.is_existingroute).performClick();
		assertEquals(NewItineraryActivityExisting.class.getName(), StartTest.startedBy(activity));
		// Removing the active network makes the same click show a toast instead of opening the
		// screen.
		shadowOf(cm).setActiveNetworkInfo(null);
		activity.findViewById(R.id.is_existingroute).performClick();
		assertEquals("No internet connectivity", ShadowToast.getTextOfLatestToast());
		assertNull(StartTest.startedBy(activity));
	}

	@Test
	public void chosenFileOffersTheRunModes() throws Exception {
		String gpx = writeGpx("chosen.gpx", GPX);
		InputSelectionActivity activity = Robolectric.buildActivity(InputSelectionActivity.class).setup().get();
		activity.findViewById(R.id.select_an_itinerary_button).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		// The chooser request is cleared so that the next started activity read below is the
		// navigation screen.
		shadowOf(activity).clearNextStartedActivities();
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.file_loading_error), ShadowToast.getTextOfLatestToast());

		// A file URI for the written GPX opens the run-mode dialog; the cancelled result before it
		// only showed the loading error.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(gpx))));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(5, shadowOf(dialog).getAdapter().getCount());
		shadowOf(dialog).clickOnItem(3); // Bluetooth GPS starts nothing
		assertNull(StartTest.startedBy(activity));
		shadowOf(dialog).clickOnItem(1);
		Intent navigation = shadowOf(activity).getNextStartedActivity();
		assertEquals(NavigationActivity.class.getName(), navigation.getComponent().getClassName());
		assertEquals(gpx, navigation.getStringExtra("org.solsafen.argusfree.gpx"));
		// The selected-device extra equals the index of the clicked item, as with item 2 in the
		// next test.
		assertEquals(1, navigation.getIntExtra("org.solsafen.argusfree.selectedDevice", 0));
	}

	@Test
	public void newDestinationWritesTheRouteAndOffersTheRunModes() throws Exception {
		NewItineraryActivityDestination activity = Robolectric.buildActivity(NewItineraryActivityDestination.class).setup().get();
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		EditText text = (EditText) activity.findViewById(R.id.edittext_goto_nia);
		activity.findViewById(R.id.button_send_nia).performClick();
		// Before any position has arrived, sending is refused.
		assertEquals(activity.getText(R.string.inputselection_nosensor), ShadowToast.getTextOfLatestToast());

		shadowOf(lm).simulateLocation(location(43.2600, -2.9350));
		shadowOf(lm).simulateNmeaMessage("$GPRMC,120000,A,4315.600,N,00256.100,W,0.0,0.0,161226,,*09", 0);
		// Idling delivers the simulated location and NMEA sentence to the activity, so the next
		// click fails on the empty destination instead.
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.button_send_nia).performClick();
		assertEquals(activity.getText(R.string.inputselection_nodestination), ShadowToast.getTextOfLatestToast());

		Address plaza = new Address(java.util.Locale.ENGLISH);
		plaza.setLatitude(43.2610);
		plaza.setLongitude(-2.9340);
		plaza.setAddressLine(0, "Plaza Nueva 1");
		plaza.setLocality("Bilbao");
		GeocoderShadow.addresses = Collections.singletonList(plaza);
		Intent spoken = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("plaza nueva")));
		// The recognizer result is handled as if spoken: the geocoder shadow returns the address,
		// whose first line and locality fill the text field joined by a space.
		activity.onActivityResult(1234, Activity.RESULT_OK, spoken);
		assertEquals("Plaza Nueva 1 Bilbao", text.getText().toString());

		DirectionsServer server = new DirectionsServer();
		// The route request goes over plain HTTP, so pointing the HTTP proxy properties at the
		// local server makes it answer instead of the real service; the finally block undoes this
		// even when the wait fails.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		try {
			activity.findViewById(R.id.button_send_nia).performClick();
			// The route is fetched and written by a background task, so the dialog appears only
			// after the looper delivers its result.
			await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		} finally {
			System.clearProperty("http.proxyHost");
			server.stop();
		}
		String route = new String(Files.readAllBytes(new File(FileManager._extDir + "route.gpx").toPath()));
		// The expected points are appendPoint's six-decimal form of the simulated start and of the
		// geocoded destination, the latter closing the segment.
		assertTrue(route, route.startsWith("<?xml") && route.contains("<trkpt lat=\"43.260000\" lon=\"-2.935000\"/>")
				&& route.contains("<trkpt lat=\"43.261000\" lon=\"-2.934000\"/>\n</trkseg>"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent navigation = shadowOf(activity).getNextStartedActivity();
		assertEquals(FileManager._extDir + "route.gpx", navigation.getStringExtra("org.solsafen.argusfree.gpx"));
		assertEquals(2, navigation.getIntExtra("org.solsafen.argusfree.selectedDevice", 0));
	}

	@Test
	public void bluetoothGpsFeedsSensorsThroughConnectedThread() throws Exception {
		// Listing bonded devices and connecting need these runtime permissions.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Two bonded devices, each named after its address, so the chooser has two rows.
		BluetoothDevice[] devices = { adapter.getRemoteDevice("00:11:22:33:44:55"), adapter.getRemoteDevice("00:11:22:33:44:66") };
		for (BluetoothDevice device : devices) {
			shadowOf(device).setName(device.getAddress());
			shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
			shadowOf(device).setUuids(new ParcelUuid[] { ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB") });
		}
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(devices)));

		Sensors sensors = new Sensors(activity, Sensors.BLUETOOTH_GPS);
		// Creating Sensors in Bluetooth mode shows the device chooser; picking row 1 selects
		// deviceList entry 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		BluetoothDevice chosen = sensors.deviceList.get(1);
		assertEquals(Sensors.BLUETOOTH_GPS, sensors.getActiveSensor());
		assertFalse(sensors.isConnected());
		// The shadow socket is reached through two private fields, _client and its mmSocket, to
		// feed bytes into its input stream.
		BluetoothSocket socket = (BluetoothSocket) field(field(sensors, "_client"), "mmSocket");
		// The first line lacks a leading $ and is dropped by ConnectedThread; the complete GGA
		// sentence with fix quality 1 gives 15.600 minutes = 0.26 degrees north and 56.100 minutes
		// = 0.935 degrees west.
		shadowOf(socket).getInputStreamFeeder().write(("garbage\r\n$GPGGA,120000,4315.600\r\n" // a cut sentence is skipped
				+ "$GPGGA,120000,4315.600,N,00256.100,W,1,08,0.9,10.0,M,,,,*35\r\n").getBytes());
		// Lines are read on ConnectedThread and posted through the handler, so the test waits for
		// the main looper to apply them.
		await(() -> sensors.getLastLocation().getLatitude() != 0);
		assertEquals(43.26, sensors.getLastLocation().getLatitude(), 1e-6);
		assertEquals(-2.935, sensors.getLastLocation().getLongitude(), 1e-6);

		sensors.releaseSensors(); // the other device is unpaired: the chosen one is found again
		shadowOf(adapter).setBondedDevices(Collections.singleton(chosen));
		sensors.enableSensors();
		// The reconnect targets the chosen device even though it is now the only bonded one.
		assertEquals(chosen, field(field(sensors, "_client"), "_device"));
	}

	@Test
	public void compassHeadingFromAccelerometerAndMagnetometer() {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sm).addSensor(accelerometer);
		shadowOf(sm).addSensor(magnetometer);
		Sensors sensors = new Sensors(activity, Sensors.SIMULATED_GPS);
		// held upright, tilted 9 degrees, facing east: the field points north and down
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 9.689f, -1.535f }).build());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] { -20, -39.51f, 6.26f }).build());
		// The 9.689 and -1.535 components give the tilt of about 9 degrees; the heading is
		// accepted within 2 degrees.
		assertEquals(90, sensors.getHeading(), 2);
	}

	/**
	 * getDeclaredField searches only the object's own class, so a field declared in a superclass
	 * is not found.
	 */
	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void optionsDialogKeepsValidInputOnly() {
		OptionsDialog dialog = new OptionsDialog(Robolectric.buildActivity(MainActivity.class).setup().get());
		dialog.show();
		((EditText) dialog.findViewById(R.id.edit_freq)).setText("often");
		((EditText) dialog.findViewById(R.id.edit_range)).setText("12.5");
		((RadioButton) dialog.findViewById(R.id.radio_three)).setChecked(true);
		((RadioButton) dialog.findViewById(R.id.radio_coarse)).setChecked(true);
		dialog.findViewById(R.id.button_ok).performClick();
		assertTrue(dialog.isShowing());
		// A non-numeric frequency keeps the dialog open and leaves _ok false.
		assertFalse(dialog._ok);

		((EditText) dialog.findViewById(R.id.edit_freq)).setText("800");
		dialog.findViewById(R.id.button_ok).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(dialog._ok);
		assertEquals(800, dialog._time);
		assertEquals(12.5, dialog._range, 0);
		assertEquals(2, dialog._selectedRing);
		// The third-ring radio maps to index 2 and the coarse radio to resolution 1.
		assertEquals(1, dialog._resolution);
	}
}
