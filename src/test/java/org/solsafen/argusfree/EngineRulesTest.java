package org.solsafen.argusfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Locale;

/** The engine's rules: NMEA parsing, bearing, corridor and risk precedence. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {

	static Object call(String name, Object... args) throws Exception {
		return invoke(NavigationActivity.class, name, args);
	}

	/** Calls a private static method, such as a native one, of the app's class. */
	static Object invoke(Class<?> owner, String name, Object... args) throws Exception {
		for (Method m : owner.getDeclaredMethods())
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		throw new NoSuchMethodException(name);
	}

	static int cue(double heading) throws Exception {
		return (Integer) call("playBinauralCue", heading);
	}

	static String sentence(String body) {
		int sum = 0;
		for (char c : body.toCharArray())
			sum ^= c;
		return String.format("$%s*%02X", body, sum);
	}

	static String coordinate(double value, int digits, String positive, String negative) {
		double a = Math.abs(value);
		int degrees = (int) a;
		return String.format(Locale.ENGLISH, "%0" + digits + "d%07.4f,%s", degrees, (a - degrees) * 60,
				value < 0 ? negative : positive);
	}

	static String rmc(double lat, double lon, char status) {
		return sentence("GPRMC,120000," + status + "," + coordinate(lat, 2, "N", "S") + ","
				+ coordinate(lon, 3, "E", "W") + ",0.0,0.0,161226,,");
	}

	static String gga(double lat, double lon, int quality, double hdop) {
		return sentence("GPGGA,120000," + coordinate(lat, 2, "N", "S") + "," + coordinate(lon, 3, "E", "W") + ","
				+ quality + ",08," + hdop + ",10.0,M,,,,");
	}

	private static double at(String nmea) throws Exception {
		return (Double) call("updateDataFromPositionUnit", nmea, 0.0);
	}

	private static String risk() throws Exception {
		return call("getCurrentRisk") + " " + call("getCurrentRiskCode");
	}

	@Before
	public void loadRoute() throws Exception {
		assertTrue((Boolean) call("initEngine", InputTest.writeGpx("rules.gpx", NavigationTest.ROUTE), FileManager._extDir, null));
	}

	@Test
	public void nmeaSentencesSetPositionAndFixQuality() throws Exception {
		assertEquals(40.5, at(rmc(43.2600, -2.9350, 'A')), 1); // at the start: on to the next point
		assertEquals(1, call("getCurrentRoutePoint"));
		assertEquals(16.2, at(gga(43.2600, -2.9347, 1, 0.9)), 0.5);
		assertEquals("RISK_GREEN NONE", risk());
		assertEquals(16.2, at(rmc(43.2700, -2.9000, 'V')), 0.5); // a void fix does not move the walker
		assertEquals("RISK_RED POS_QUALITY", risk());
		at(gga(43.2600, -2.9347, 1, 8.0));
		assertEquals("RISK_YELLOW POS_QUALITY", risk());
		at(gga(43.2700, -2.9000, 0, 8.0));
		assertEquals("RISK_RED POS_QUALITY", risk());
		String bad = rmc(43.2700, -2.9000, 'A');
		at(bad.substring(0, bad.length() - 2) + (bad.endsWith("00") ? "01" : "00")); // bad checksum: ignored
		assertEquals("RISK_RED POS_QUALITY", risk());
	}

	@Test
	public void bearingIsClockwiseFromNorth() throws Exception {
		at(rmc(43.2600, -2.9350, 'A')); // at the start: on to the point east of here
		at(rmc(43.2600, -2.9347, 'A'));
		assertEquals(90, (Double) call("getBearing"), 0.5);
		at(rmc(43.2600, -2.9340, 'A')); // past it
		assertEquals(270, (Double) call("getBearing"), 0.5);
		at(rmc(43.2600, -2.9345, 'A')); // reached: the last point, north, is next
		assertEquals(2, call("getCurrentRoutePoint"));
		assertEquals(0, (Double) call("getBearing"), 0.5);
		at(rmc(43.2605, -2.9345, 'A'));
		assertEquals(180, (Double) call("getBearing"), 0.5);
	}

	@Test
	public void corridorIsTwentyMetresAroundEverySegment() throws Exception {
		at(rmc(43.26015, -2.9347, 'A')); // 16.6 m north of the first segment
		assertFalse((Boolean) call("isOutOfCorridor"));
		at(rmc(43.26025, -2.9347, 'A')); // 27.6 m north of it, 18.6 m west of the second
		assertFalse((Boolean) call("isOutOfCorridor"));
		at(rmc(43.26025, -2.9349, 'A')); // 27.6 m from both
		assertTrue((Boolean) call("isOutOfCorridor"));
		at(rmc(43.26050, -2.9345, 'A')); // 15.5 m beyond the last point
		assertFalse((Boolean) call("isOutOfCorridor"));
	}

	@Test
	public void redOutranksYellowAndTheAlarmCanBeSilenced() throws Exception {
		at(rmc(43.2600, -2.9347, 'A'));
		call("setBatteryLevel", 20);
		assertEquals("RISK_YELLOW DEVICE_BATTERY", risk());
		call("setBatteryLevel", 10);
		assertEquals("RISK_RED DEVICE_BATTERY", risk());
		call("setBatteryLevel", 15);
		at(rmc(43.2610, -2.9347, 'A')); // out of the corridor
		assertEquals("RISK_RED ALIGNMENT", risk());
		at(rmc(43.2610, -2.9347, 'V'));
		assertEquals("RISK_RED POS_QUALITY", risk());
		call("overrideAlarm");
		assertEquals("RISK_GREEN NONE", risk());
		call("overrideAlarm");
		assertEquals("RISK_RED POS_QUALITY", risk());
	}

	@Test
	public void cueComesFromThePointRoundedToTheResolution() throws Exception {
		assertEquals(-1, cue(0)); // no position yet
		at(rmc(43.2600, -2.9350, 'A')); // at the start: the next point is due east
		assertEquals(90, cue(0));
		assertEquals(0, cue(95));
		assertEquals(270, cue(176)); // 274 rounds to 270
	}
}
