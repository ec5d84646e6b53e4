/*
 * Replacement for GeoNames' timezoneJSON service, which can't be had here. It answers
 * /timezoneJSON?lat=..&lng=.. with {"timezoneId": "..."} from the served timeshape look-up, and a
 * place with no zone (the open sea) with a reply that has no timezoneId. The app's URLs stay as
 * they are: start() points the JVM's standard HTTP proxy setting at this server on 127.0.0.1.
 * Run alone: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=org.quasavel.stubs.GeoNamesServer [-Dexec.args=PORT]
 */
package org.quasavel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.iakovlev.timeshape.TimeZoneEngine;

public class GeoNamesServer implements HttpHandler {

	private static TimeZoneEngine engine;
	private static HttpServer server;

	/**
	 * Starts the server once per JVM on a free port and sets http.proxyHost/http.proxyPort to it.
	 */
	public static synchronized int start() throws IOException {
		if (server == null) {
			server = listen(0);
		}
		int port = server.getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("http.nonProxyHosts", "");
		return port;
	}

	private static HttpServer listen(int port) throws IOException {
		HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		httpServer.createContext("/", new GeoNamesServer());
		httpServer.start();
		return httpServer;
	}

	public static void main(String[] args) throws IOException {
		HttpServer httpServer = listen(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("GeoNames replacement on 127.0.0.1:" + httpServer.getAddress().getPort());
	}

	private static synchronized TimeZoneEngine engine() {
		if (engine == null) {
			engine = TimeZoneEngine.initialize();
		}
		return engine;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		int status = 200;
		String body;
		// Unlike the GeoNames service, which rejects a request without a username parameter, this
		// check only needs lat and lng and ignores any username.
		if (!exchange.getRequestURI().getPath().endsWith("/timezoneJSON") || !query.containsKey("lat") || !query.containsKey("lng")) {
			status = 400;
			body = "{\"status\":{\"message\":\"error parsing parameters\",\"value\":14}}";
		} else {
			double lat = Double.parseDouble(query.get("lat"));
			double lng = Double.parseDouble(query.get("lng"));
			Optional<ZoneId> zone = engine().query(lat, lng);
			String point = "\"lat\":" + lat + ",\"lng\":" + lng;
			// A found zone gives only timezoneId, lat and lng here; GeoNames also sends country,
			// offsets and local times.
			body = zone.isPresent()
					? "{\"timezoneId\":\"" + zone.get().getId() + "\"," + point + "}"
					: "{\"status\":{\"message\":\"no timezone information found for lat/lng\",\"value\":15}," + point + "}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
