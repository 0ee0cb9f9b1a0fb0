/*
 * Robolectric tests that drive the app's itinerary, POI and preference screens against a local
 * itinerary service whose data folder is named by the ARGUS_SERVER_DIR environment variable. Most
 * tests first register a fresh user through signIn, then press buttons, dialog items and list
 * rows, and check the files written, the intents started, the toasts shown and the values read
 * back. The rows, read, search and find helpers turn list adapters, files, simulated location
 * fixes and direct service calls into plain values for assertions. Tests that walk a route start
 * it through NavigationTest.navigate and end it with stopNavigating.
 */
package org.solsafen.argusfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The screens and options that ask the itinerary service, and the preferences. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

	/**
	 * Runs before every test so that the app's external folder and its parents exist before
	 * anything is written or read under it; mkdirs leaves an existing folder as it is.
	 */
	@Before
	public void appFolder() {
		new File(FileManager._extDir).mkdirs();
	}

	/** Signs a new user in through LoginActivity, as the app starts. */
	static String signIn(String name) {
		String user = name + System.nanoTime() + "@gmail.com";
		// Writes the preferences file and keys that LoginActivity reads; StartTest shows that
		// stored credentials take precedence over a Google account.
		RuntimeEnvironment.getApplication().getSharedPreferences("ArgusPreferencesFile", Context.MODE_PRIVATE).edit()
				.putBoolean("hasCredentials", true).putString("user", user).putString("password", "secret").commit();
		// Only create is called, which is enough to run the sign-in; the address is returned so
		// that tests can match it in stored service data.
		Robolectric.buildActivity(LoginActivity.class).create();
		return user;
	}

	static String[] rows(ListView list) {
		// A list with no adapter gives an empty array instead of failing; items are cast to
		// String, so this only suits adapters of strings.
		String[] rows = new String[list.getAdapter() == null ? 0 : list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = (String) list.getAdapter().getItem(i);
		return rows;
	}

	static String read(String path) throws Exception {
		// Reads the whole file with the platform's default charset, which is enough for the ASCII
		// markers the tests look for.
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	/**
	 * Records a walked track, then finds it in the user's own itineraries, starts it, and finally
	 * checks that the screen reports an error while the service's folder is missing.
	 */
	@Test
	public void recordedTrackIsListedInMyItinerariesAndDownloads() throws Exception {
		signIn("recorder");
		NavigationTest nav = new NavigationTest();
		// The argument 2 comes back below as the selectedDevice extra of the run started from the
		// list.
		NavigationActivity a = nav.navigate(2);
		// Polls until the activity's private _headingToPoint field reads 1, so the options are
		// opened only once navigation has reached that point of the walk.
		InputTest.await(() -> Integer.valueOf(1).equals(NavigationTest.fieldOrNull(a, "_headingToPoint")));
		a.findViewById(R.id.options_button).performClick();
		// Option 4 opens a naming dialog whose whole view is the EditText filled in next.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("morning walk");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted to the main looper, so the GPX file is written before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The track is exported as outcoming/<name>.gpx under the app folder and starts at
		// latitude 43.26000.
		assertTrue(read(FileManager._extDir + "outcoming/morning walk.gpx").contains("<trkpt lat=\"43.26000"));
		nav.stopNavigating();

		NewItineraryActivityExisting mine = Robolectric.buildActivity(NewItineraryActivityExisting.class).setup().get();
		ListView list = (ListView) mine.findViewById(R.id.listView1);
		assertArrayEquals(new String[] { "morning walk" }, rows(list));
		shadowOf(list).performItemClick(0);
		// Option 2 of the row's dialog starts the run; its intent carries the GPX path and the
		// device number.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent run = shadowOf(mine).getNextStartedActivity();
		assertTrue(read(run.getStringExtra("org.solsafen.argusfree.gpx")).contains("<trkseg>"));
		assertEquals(2, run.getIntExtra("org.solsafen.argusfree.selectedDevice", 0));

		// Moving the data folder aside makes every request fail; the finally block moves it back
		// even when the assertion fails, so later tests still find their data.
		File data = new File(System.getenv("ARGUS_SERVER_DIR")), down = new File(data.getPath() + ".down");
		assertTrue(data.renameTo(down)); // the service does not answer
		try {
			Robolectric.buildActivity(NewItineraryActivityExisting.class).setup();
			assertEquals("error", ShadowToast.getTextOfLatestToast());
		} finally {
			down.renameTo(data);
		}
	}

	/**
	 * Publishes a route as one user and searches for it as another, once near its start and once
	 * far away.
	 */
	@Test
	public void publicItinerariesNearThePosition() throws Exception {
		signIn("other");
		// The last argument is left empty here and in serviceRules.
		EngineRulesTest.call("uploadItinerary", NavigationTest.ROUTE, "old town", "");
		signIn("finder");
		NewItineraryActivityPublic near = search(43.2650, -2.9350); // about 550 m north of it
		ListView list = (ListView) near.findViewById(R.id.listView1);
		// Search results arrive asynchronously and may include other users' itineraries, so the
		// test waits for the row by name and then looks up its position.
		InputTest.await(() -> Arrays.asList(rows(list)).contains("old town"));
		shadowOf(list).performItemClick(Arrays.asList(rows(list)).indexOf("old town"));
		// Option 1 opens the public itinerary; the started intent points at a GPX file holding the
		// route's coordinates.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(read(shadowOf(near).getNextStartedActivity().getStringExtra("org.solsafen.argusfree.gpx")).contains("43.26036"));

		// About 82 km from the route (0.74 degrees of latitude), well outside the radius that
		// serviceRules places between 900 m and 1100 m.
		NewItineraryActivityPublic far = search(44.0, -3.0);
		TextView text = (TextView) far.findViewById(R.id.textView1);
		InputTest.await(() -> text.getText().toString().equals(far.getString(R.string.location_no_itineraries)));
	}

	/**
	 * Builds the public search screen, then feeds the LocationManager a single fix; results depend
	 * on that fix, so callers wait on the list or the text view afterwards.
	 */
	private static NewItineraryActivityPublic search(double lat, double lon) {
		NewItineraryActivityPublic a = Robolectric.buildActivity(NewItineraryActivityPublic.class).setup().get();
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(InputTest.location(lat, lon));
		return a;
	}

	@Test
	public void savePoiShowsCategoriesInTheDeviceLanguageAndStoresThePoint() throws Exception {
		String user = signIn("poi");
		// The qualifiers must be set before the activity is built, since the category names are
		// read when the screen is created.
		RuntimeEnvironment.setQualifiers("es");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SavePOIActivity.class)
				.putExtra("latitude", 43.26).putExtra("longitude", -2.935);
		SavePOIActivity a = Robolectric.buildActivity(SavePOIActivity.class, intent).setup().get();
		Spinner categories = (Spinner) a.findViewById(R.id.poiCategorySpinner);
		assertEquals(5, categories.getAdapter().getCount()); // the service's own type 3 is left out
		assertEquals("Cruce peligroso", categories.getAdapter().getItem(4));
		// Choosing Cruce peligroso, category 5 in the service's list, lets the screen set the type
		// spinner to position 2 once the looper has run.
		categories.setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ((Spinner) a.findViewById(R.id.poiTypeSpinner)).getSelectedItemPosition());

		// With the name still empty, saving only shows an alert and the screen stays open.
		a.findViewById(R.id.button1).performClick();
		assertEquals(a.getString(R.string.poi_name_alert_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(a.isFinishing());
		((EditText) a.findViewById(R.id.editText1)).setText("Zebra");
		a.findViewById(R.id.button1).performClick();
		assertEquals(a.getString(R.string.poi_saved), ShadowToast.getTextOfLatestToast());
		// Each stored POI is one tab-separated line: user, name, category 5, type 2, then latitude
		// and longitude with seven decimals.
		assertTrue(read(System.getenv("ARGUS_SERVER_DIR") + "/pois.txt").contains(user + "\tZebra\t5\t2\t43.2600000\t-2.9350000\n"));

		RuntimeEnvironment.setQualifiers("de");
		SavePOIActivity de = Robolectric.buildActivity(SavePOIActivity.class, intent).setup().get();
		assertEquals("Apotheke", ((Spinner) de.findViewById(R.id.poiCategorySpinner)).getAdapter().getItem(1));
		RuntimeEnvironment.setQualifiers("en");
		SavePOIActivity en = Robolectric.buildActivity(SavePOIActivity.class, intent).setup().get();
		assertEquals("Pharmacy", ((Spinner) en.findViewById(R.id.poiCategorySpinner)).getAdapter().getItem(1));
	}

	@Test
	public void preferencesShowTheStoredValuesAndSaveThemAll() throws Exception {
		Robolectric.buildActivity(LoginActivity.class); // loads the engine
		// Stores ring 2, resolution 30, variable rate on, sound rate 1500 ms and the MARIMBA map;
		// the spinners then show positions 3, 1, 1 and 1.
		PreferencesActivity.savePreferences(2, 30, 0, true, 1500, "MARIMBA");
		PreferencesActivity a = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		assertEquals(3, ((Spinner) a.findViewById(R.id.typeSoundSpinner)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) a.findViewById(R.id.binRingSpinner)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) a.findViewById(R.id.sound_rate_seek)).getSelectedItemPosition()); // 1500: the 1 s bucket
		assertEquals(1, ((Spinner) a.findViewById(R.id.angular_resolution_seek)).getSelectedItemPosition());
		assertTrue(((ToggleButton) a.findViewById(R.id.pitch_button)).isChecked());

		((Spinner) a.findViewById(R.id.typeSoundSpinner)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("BELL", PreferencesActivity.getCurrentBinauralMapID());
		assertEquals(1000, PreferencesActivity.getCurrentSoundRate());
		assertEquals(2, PreferencesActivity.getCurrentBinauralRing());
		assertEquals(30, PreferencesActivity.getCurrentMapResolution());
		// Toggling pitch turns the variable sound rate off.
		a.findViewById(R.id.pitch_button).performClick();
		assertFalse(PreferencesActivity.getVariableSoundRate());

		PreferencesActivity.savePreferences(1, 15, 0, false, 200, "SNAP");
		a = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// A rate of 200 falls in the bucket at position 2; 3000 falls in the one at position 0.
		assertEquals(2, ((Spinner) a.findViewById(R.id.sound_rate_seek)).getSelectedItemPosition());
		PreferencesActivity.savePreferences(1, 15, 0, false, 3000, "SNAP");
		a = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		assertEquals(0, ((Spinner) a.findViewById(R.id.sound_rate_seek)).getSelectedItemPosition());
	}

	/**
	 * Recalculates the route mid-walk and saves a POI at the current position.
	 */
	@Test
	public void navigationRecalculatesAndSavesAPoiHere() throws Exception {
		signIn("walker");
		NavigationTest nav = new NavigationTest();
		NavigationActivity a = nav.navigate(2);
		InputTest.await(() -> Integer.valueOf(1).equals(NavigationTest.fieldOrNull(a, "_headingToPoint")));
		a.findViewById(R.id.options_button).performClick();
		// Option 2 recalculates the route from the current position; getRoute returns latitude and
		// longitude pairs in microdegrees, here from about 43260100, -2934900 to the destination.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		int[] route = (int[]) EngineRulesTest.call("getRoute");
		assertEquals(43260100, route[0], 2); // from here, shifted
		assertEquals(-2934900, route[1], 2);
		assertArrayEquals(new int[] { 43260360, -2934500 }, Arrays.copyOfRange(route, route.length - 2, route.length));

		a.findViewById(R.id.options_button).performClick();
		// Option 3 starts SavePOIActivity; its latitude is the new route's first point in degrees,
		// for example 43260100 / 1e6 = 43.2601.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		Intent poi = shadowOf(a).getNextStartedActivity();
		assertEquals(SavePOIActivity.class.getName(), poi.getComponent().getClassName());
		assertEquals(route[0] / 1e6, poi.getDoubleExtra("latitude", 0), 1e-6); // the simulation walks the new route
		nav.stopNavigating();
	}

	@Test
	public void serviceRules() throws Exception {
		signIn("rules");
		String gpx = "<gpx><trk><trkseg><trkpt lat=\"45.0000\" lon=\"1.0000\"/></trkseg></trk></gpx>";
		// A one-point itinerary at 45, 1 makes the distances exact: 0.0081 degrees north is about
		// 902 m and 0.0100 about 1113 m.
		EngineRulesTest.call("uploadItinerary", gpx, "far point", "");
		String[] at900m = find(45.0081, 1.0);
		String[] at1100m = find(45.0100, 1.0);
		assertTrue(Arrays.asList(at900m).contains("far point"));
		assertFalse(Arrays.asList(at1100m).contains("far point"));

		// Each category line joins the English name, the category number, the type, and the
		// Spanish and German names with _9999_, giving five fields.
		String[] lines = SavePOIActivity.ListCategories();
		assertEquals("Dangerous crossing_9999_5_9999_2_9999_Cruce peligroso_9999_Gefährliche Kreuzung", lines[4]);
		for (String line : lines)
			assertEquals(line, 5, line.split("_9999_").length);
	}

	/**
	 * Asks FindItineraries in NewItineraryActivityPublic directly, passing the app folder and the
	 * same position as both coordinate pairs.
	 */
	private static String[] find(double lat, double lon) throws Exception {
		return (String[]) EngineRulesTest.invoke(NewItineraryActivityPublic.class, "FindItineraries", FileManager._extDir,
				lat, lon, lat, lon);
	}
}
