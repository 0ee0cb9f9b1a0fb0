/*
 * Robolectric tests that start the navigation screen on a small L-shaped route and check the map
 * overlays, the simulated walk, the battery and corridor alarms with their one-shot vibration, the
 * pause and options flow and the external positioning unit. navigate writes the route and keeps
 * the controller so that the @After method can pause an activity a test left running. banner, map,
 * vibrating and fieldOrNull read the screen state that the tests poll with InputTest.await.
 */
package org.solsafen.argusfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.maps.MapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

/** Navigation: map, position sources, risk banner, vibrations, options dialog and menu. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	/** 43.26 N 2.935 W, then about 40 m east, then about 40 m north */
	static final String ROUTE = "<?xml version=\"1.0\"?><gpx><wpt lat=\"43.2601\" lon=\"-2.9349\"/><trk><trkseg>"
			+ "<trkpt lat=\"43.26000\" lon=\"-2.93500\"/><trkpt lat=\"43.26000\" lon=\"-2.93450\"/>"
			+ "<trkpt lat=\"43.26036\" lon=\"-2.93450\"/></trkseg></trk></gpx>";
	private ActivityController<NavigationActivity> controller;

	NavigationActivity navigate(int device) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class)
				.putExtra("org.solsafen.argusfree.gpx", InputTest.writeGpx("nav.gpx", ROUTE))
				.putExtra("org.solsafen.argusfree.selectedDevice", device);
		// setup runs create, start, resume and visible before the test touches the activity.
		controller = Robolectric.buildActivity(NavigationActivity.class, intent).setup();
		return controller.get();
	}

	@After
	public void stopNavigating() {
		// Activities that already finished, such as after a failed load or an accepted exit, are
		// not paused again.
		if (controller != null && !controller.get().isFinishing())
			controller.pause();
	}

	static String banner(NavigationActivity a) {
		// The banner holds the risk level and the risk code on two lines, which expected rebuilds
		// from string resources.
		return ((TextView) a.findViewById(R.id.OverlayingText)).getText().toString();
	}

	static String expected(NavigationActivity a, int level, int code) {
		return a.getString(level) + "\n" + a.getString(code);
	}

	static MapView map(NavigationActivity a) {
		ViewGroup layout = (ViewGroup) a.findViewById(R.id.navigation_layout);
		// The MapView is the first child of the RotateView inside the navigation layout.
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof RotateView)
				return (MapView) ((RotateView) layout.getChildAt(i)).getChildAt(0);
		throw new AssertionError("no map");
	}

	static boolean vibrating(NavigationActivity a) {
		return shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	@Test
	public void placesTheRouteOnTheMapOrFinishesOnABadFile() throws Exception {
		NavigationActivity a = navigate(1);
		MapView map = map(a);
		myItemizedOverlay checkpoints = (myItemizedOverlay) map.getOverlays().get(1);
		myItemizedOverlay pois = (myItemizedOverlay) map.getOverlays().get(0);
		assertEquals(4, checkpoints.size()); // the first item marks the start at 0,0
		// The last checkpoint is the third track point, 43.26036 and -2.9345 degrees in E6 units.
		assertEquals(43260360, checkpoints.getItem(3).getPoint().getLatitudeE6());
		assertEquals(-2934500, checkpoints.getItem(3).getPoint().getLongitudeE6());
		// Two items, the second being the waypoint at 43.2601, that is 43260100 in E6.
		assertEquals(2, pois.size());
		assertEquals(43260100, pois.getItem(1).getPoint().getLatitudeE6());
		// The map starts centred on the first track point at the maximum zoom.
		assertEquals(43260000, map.getMapCenter().getLatitudeE6());
		assertEquals(map.getMaxZoomLevel(), map.getZoomLevel());

		Intent bad = new Intent(a, NavigationActivity.class).putExtra("org.solsafen.argusfree.gpx", "/nonexistent.gpx")
				.putExtra("org.solsafen.argusfree.selectedDevice", 1);
		// A missing file shows the loading error and finishes the activity during setup.
		NavigationActivity failed = Robolectric.buildActivity(NavigationActivity.class, bad).setup().get();
		assertEquals("Error loading GPX file", ShadowToast.getTextOfLatestToast());
		assertTrue(failed.isFinishing());
	}

	@Test
	public void simulatedWalkFollowsTheRoute() throws Exception {
		// Device 2 is the simulated walk: the banner shows the simulation level and code, and the
		// walker heads for track point 1, due east at 90 degrees.
		NavigationActivity a = navigate(2);
		InputTest.await(() -> banner(a).equals(expected(a, R.string.risk_simulation, R.string.riskcode_simulation)));
		InputTest.await(() -> Integer.valueOf(1).equals(fieldOrNull(a, "_headingToPoint")));
		assertEquals(90, (Double) InputTest.field(a, "_bearing"), 1);
		assertEquals(43260000, map(a).getMapCenter().getLatitudeE6());

		// 35 seconds for 42 metres is a pace of 1.2 m/s, which carries the walker past the first
		// segment of about 40 m. Point 2, due north at bearing 0, is then next, and the map centre
		// reaches the corner longitude within 2 units.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(35)); // Robolectric's clock: walk 42 m
		InputTest.await(() -> Integer.valueOf(2).equals(fieldOrNull(a, "_headingToPoint")));
		assertEquals(0, (Double) InputTest.field(a, "_bearing"), 1);
		assertEquals(-2934500, map(a).getMapCenter().getLongitudeE6(), 2);

		a.findViewById(R.id.options_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(a.getString(R.string.ttd_alert_content) + "1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/**
	 * Any reflection failure yields null, which the polled conditions treat as not yet reached
	 * instead of aborting await.
	 */
	static Object fieldOrNull(NavigationActivity a, String name) {
		try {
			return InputTest.field(a, name);
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	public void lowBatteryRaisesTheBannerAndVibratesOnce() throws Exception {
		NavigationActivity a = navigate(1);
		// 15 of 100 raises the yellow device-battery banner and starts a vibration.
		a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
		InputTest.await(() -> banner(a).equals(expected(a, R.string.risk_yellow, R.string.riskcode_yellow_device_battery)));
		assertTrue(vibrating(a));
		// One second of looper time and a short real sleep give the vibration time to end before
		// checking that none restarted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(vibrating(a)); // the same level does not vibrate again

		a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 5)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
		InputTest.await(() -> banner(a).equals(expected(a, R.string.risk_red, R.string.riskcode_red_device_battery)));
		Button alarm = (Button) a.findViewById(R.id.alarm_button);
		// The alarm button silences the red risk, so the banner drops to green, and its label
		// switches to the restore text; a second click brings the label back.
		alarm.performClick();
		assertEquals(a.getString(R.string.alarm_restore_label), alarm.getText().toString());
		InputTest.await(() -> banner(a).equals(expected(a, R.string.risk_green, R.string.riskcode_green)));
		alarm.performClick();
		assertEquals(a.getString(R.string.alarm_label), alarm.getText().toString());

		TextToSpeech tts = (TextToSpeech) InputTest.field(a, "tts"); // tapping the banner speaks it
		// Reporting a successful engine init lets the activity speak.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		a.findViewById(R.id.OverlayingLayout).performClick();
		assertEquals(banner(a), shadowOf(tts).getLastSpokenText());
	}

	@Test
	public void internalGpsPositionsAndLeavingTheCorridorVibratesOnce() throws Exception {
		NavigationActivity a = navigate(1);
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		a.findViewById(R.id.alarm_button).performClick(); // silence the risk: only the corridor vibrates
		shadowOf(lm).simulateLocation(InputTest.location(43.2600, -2.93495)); // 4 m from the start
		shadowOf(lm).simulateNmeaMessage(EngineRulesTest.rmc(43.2600, -2.93495, 'A'), 0);
		// Waiting for both the next point and the map centre at -2934950 E6 shows that the fix was
		// applied before the vibrator is checked.
		InputTest.await(() -> Integer.valueOf(1).equals(fieldOrNull(a, "_headingToPoint")) && map(a).getMapCenter().getLongitudeE6() == -2934950);
		assertFalse(vibrating(a));

		// 0.001 degrees of latitude is about 111 m, far outside the 20 m corridor the engine keeps
		// around each segment.
		shadowOf(lm).simulateNmeaMessage(EngineRulesTest.rmc(43.2610, -2.9347, 'A'), 0); // about 110 m north
		InputTest.await(() -> vibrating(a));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// After one second of looper time, the single corridor vibration has ended.
		assertFalse(vibrating(a));
	}

	@Test
	public void pauseResumeAndTheOptionsWhereAmI() throws Exception {
		NavigationActivity a = navigate(2);
		Button pause = (Button) a.findViewById(R.id.pause_button);
		// Pause and resume swap the button label on each click.
		pause.performClick();
		assertEquals(a.getString(R.string.resume_label), pause.getText().toString());
		pause.performClick();
		assertEquals(a.getString(R.string.pause_label), pause.getText().toString());

		Address address = new Address(Locale.ENGLISH);
		address.setAddressLine(0, "Plaza Nueva 1, Bilbao");
		GeocoderShadow.addresses = Collections.singletonList(address);
		a.findViewById(R.id.options_button).performClick();
		// Opening the options pauses the walk, as the label shows.
		assertEquals(a.getString(R.string.resume_label), pause.getText().toString());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog whereAmI = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Plaza Nueva 1, Bilbao", shadowOf(whereAmI).getMessage());
		whereAmI.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Dismissing the address with the positive button resumes the walk.
		assertEquals(a.getString(R.string.pause_label), pause.getText().toString());

		a.onBackPressed(); // asks to save the track; no leaves
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.navigation_save_gpx_question), shadowOf(save).getMessage());
		save.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void externalUnitAndTheMenu() throws Exception {
		// The unit's report file is named by the ARGUS_PU_FILE environment variable; deleting it
		// leaves the activity with no report, which it shows in a toast.
		new File(System.getenv("ARGUS_PU_FILE")).delete(); // the unit is started, and waited for until it reports
		NavigationActivity a = navigate(Sensors.EXTERNAL_GPS);
		assertEquals("The PU is not connected.", ShadowToast.getTextOfLatestToast());
		// A report is five space-separated values, here with heading 135; after it the banner
		// turns to the yellow unit-battery warning.
		writeUnit("43.2600 -2.9350 30 135 15");
		InputTest.await(() -> banner(a).equals(expected(a, R.string.risk_yellow, R.string.riskcode_yellow_pu_battery)));
		InputTest.await(() -> Double.valueOf(135).equals(fieldOrNull(a, "_heading")));

		// With the unit's heading switched off, a report of 200 leaves _heading at 135; a fixed
		// wait is used because nothing is expected to change.
		shadowOf(a).clickMenuItem(R.id.use_PU_hdg); // the unit's heading is no longer used
		writeUnit("43.2600 -2.9350 30 200 15");
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(135, (Double) InputTest.field(a, "_heading"), 0);

		assertTrue(EngineRulesTest.cue(0) >= 0);
		shadowOf(a).clickMenuItem(R.id.alert_mode); // inside the corridor no cue sounds
		assertEquals(-1, EngineRulesTest.cue(0));
		// The second click switches the alert mode back.
		shadowOf(a).clickMenuItem(R.id.alert_mode);
	}

	/**
	 * Overwrites the file with one newline-terminated report.
	 */
	static void writeUnit(String report) throws Exception {
		FileWriter out = new FileWriter(System.getenv("ARGUS_PU_FILE"));
		out.write(report + "\n");
		out.close();
	}
}
