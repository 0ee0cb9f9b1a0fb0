/*
 * Fetches a walking route between a location and a map point from the directions web service and
 * saves it as a GPX track. getRoute builds the request URL on the calling thread. A background
 * task then runs requestRoute, which returns the legs of the first route, and writeGpx, which
 * turns their steps into track points. onPostExecute calls routeReady on the UI thread only when
 * both succeeded.
 */
package org.solsafen.argusfree;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.maps.GeoPoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Asks the maps directions web service for a walking route, writes its points as a GPX track and
 * tells the caller on the UI thread. A failure is logged and the caller is not called.
 */
public class MapsRouteProvider {
	private static final String TAG = "ARGUS_ROUTE";
	private final RouteReadyEvent _event;

	public interface RouteReadyEvent {
		void routeReady();
	}

	public MapsRouteProvider(RouteReadyEvent event) {
		_event = event;
	}

	public void getRoute(final Location from, final GeoPoint to, final String gpxFile) {
		// Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale; the
		// destination's E6 integers are scaled back to degrees, so 43261000 becomes 43.261.
		final String address = String.format(Locale.ENGLISH,
				"http://maps.googleapis.com/maps/api/directions/json?origin=%1$f,%2$f&destination=%3$f,%4$f&mode=walking&sensor=true",
				from.getLatitude(), from.getLongitude(), to.getLatitudeE6() / 1E6, to.getLongitudeE6() / 1E6);

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					writeGpx(requestRoute(address), gpxFile);
					return true;
				} catch (IOException e) {
					Log.e(TAG, "Error calling the directions webservice.", e);
				} catch (JSONException e) {
					Log.e(TAG, "Error parsing the directions webservice response.", e);
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				if (ok)
					_event.routeReady();
			}
		}.execute();
	}

	/**
	 * Reads the whole body and disconnects even when reading fails. Any status other than OK,
	 * compared ignoring case, is rejected with a JSONException carrying it, and a response without
	 * routes also fails at getJSONObject(0).
	 */
	private static JSONArray requestRoute(String address) throws IOException, JSONException {
		Log.i(TAG, address);
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		StringBuilder body = new StringBuilder();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null)
				body.append(line).append('\n');
			in.close();
		} finally {
			connection.disconnect();
		}
		JSONObject json = new JSONObject(body.toString());
		if (!"OK".equalsIgnoreCase(json.getString("status")))
			throw new JSONException("status " + json.getString("status"));
		return json.getJSONArray("routes").getJSONObject(0).getJSONArray("legs");
	}

	/**
	 * Writes the start of the first step and the end of every step as track points.
	 */
	private static void writeGpx(JSONArray legs, String gpxFile) throws IOException, JSONException {
		StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<gpx version=\"1.1\" creator=\"MapsRouteProvider\">\n<trk><trkseg>\n");
		// first stays true until a step is seen and adds the start of the very first step only, so
		// steps s1 and s2 yield start(s1), end(s1), end(s2); if it is still true after the loops,
		// the route had no steps.
		boolean first = true;
		for (int i = 0; i < legs.length(); i++) {
			JSONArray steps = legs.getJSONObject(i).getJSONArray("steps");
			for (int j = 0; j < steps.length(); j++) {
				JSONObject step = steps.getJSONObject(j);
				if (first)
					appendPoint(gpx, step.getJSONObject("start_location"));
				appendPoint(gpx, step.getJSONObject("end_location"));
				first = false;
			}
		}
		if (first)
			throw new JSONException("route without steps");
		gpx.append("</trkseg></trk>\n</gpx>\n");
		// The directory part keeps its trailing slash: for /sdcard/argus/route.gpx it is
		// /sdcard/argus/.
		FileManager.createDir(gpxFile.substring(0, gpxFile.lastIndexOf('/') + 1));
		Writer out = new FileWriter(gpxFile);
		out.write(gpx.toString());
		out.close();
	}

	private static void appendPoint(StringBuilder gpx, JSONObject location) throws JSONException {
		// Six decimals in the English locale give lat="43.260000" for 43.26.
		gpx.append(String.format(Locale.ENGLISH, "<trkpt lat=\"%.6f\" lon=\"%.6f\"/>\n",
				location.getDouble("lat"), location.getDouble("lng")));
	}
}
