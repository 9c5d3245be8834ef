/*
 * Stand-in for the weather feed at www.weather.com.cn (not the real feed): HTTP on port 80 (the
 * hosts file stubs/hosts points the name here), answering /data/cityinfo/<code>.html with
 * {"weatherinfo":{...}} for the cities kept under "weatherCities" in stubs/data/weather.json, and
 * 404 for any other code or path. Started by ServiceStandIn.start().
 */
package stub.service;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpServer;

class WeatherStandIn {
	static final int PORT = 80;
	private static final String PREFIX = "/data/cityinfo/";

	static void start(final Store store) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		http.createContext(PREFIX, exchange -> {
			String name = exchange.getRequestURI().getPath().substring(PREFIX.length());
			JSONObject city = null;
			if (name.endsWith(".html")) {
				synchronized (store) {
					city = store.find("weatherCities", "cityid", name.substring(0, name.length() - ".html".length()));
				}
			}
			if (city == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body;
				try {
					body = new JSONObject().put("weatherinfo", city).toString().getBytes(StandardCharsets.UTF_8);
				} catch (Exception e) {
					throw new IOException(e);
				}
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		http.start();
	}
}
