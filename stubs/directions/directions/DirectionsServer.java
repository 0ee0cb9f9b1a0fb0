/*
 * Stand-in for the maps directions web service, which tests can't reach: a small HTTP server on
 * 127.0.0.1 answering /maps/api/directions/json?origin=lat,lon&destination=lat,lon with a walking
 * route along the straight line between the two, one step about every 50 m. Point the app at it
 * with the JVM settings http.proxyHost=127.0.0.1 and http.proxyPort=getPort().
 */
package directions;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DirectionsServer {
	private static final double STEP_METRES = 50;
	private final HttpServer _server;

	public DirectionsServer() throws IOException {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/maps/api/directions/json", this::answer);
		_server.start();
	}

	public int getPort() {
		return _server.getAddress().getPort();
	}

	public void stop() {
		_server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String body;
		try {
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			// Origin and destination must be given as lat,lon here, and anything else gives
			// INVALID_REQUEST, whereas the Directions service also accepts addresses.
			body = route(latLon(query.get("origin")), latLon(query.get("destination")));
		} catch (RuntimeException e) {
			body = "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private static double[] latLon(String value) {
		String[] parts = value.split(",");
		return new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) };
	}

	private static String route(double[] from, double[] to) {
		double north = (to[0] - from[0]) * 111320;
		double east = (to[1] - from[1]) * 111320 * Math.cos(Math.toRadians(from[0]));
		int steps = Math.max(1, (int) Math.ceil(Math.hypot(north, east) / STEP_METRES));
		StringBuilder json = new StringBuilder("{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"steps\":[");
		for (int i = 0; i < steps; i++) {
			if (i > 0)
				json.append(',');
			// Each step has only start_location and end_location, unlike the Directions service,
			// whose steps also give distance, duration, instructions and a polyline.
			json.append("{\"start_location\":").append(point(from, to, (double) i / steps))
					.append(",\"end_location\":").append(point(from, to, (double) (i + 1) / steps)).append('}');
		}
		return json.append("]}]}]}").toString();
	}

	private static String point(double[] from, double[] to, double f) {
		return String.format(Locale.ENGLISH, "{\"lat\":%.6f,\"lng\":%.6f}",
				from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f);
	}
}
