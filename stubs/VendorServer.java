/*
 * Stand-in for the scale vendor's server, which can't be had here: a small HTTP server on
 * 127.0.0.1 at the port that the http.proxyPort setting names, so that the library's own requests
 * reach it unchanged. The merchant check always refuses; submitted records are kept for reading.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VendorServer {
	private final HttpServer server;
	private final List<JSONObject> records = new ArrayList<>();
	private int merchantChecks;

	private VendorServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1",
				Integer.parseInt(System.getProperty("http.proxyPort"))), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static VendorServer start() throws IOException {
		return new VendorServer();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized List<JSONObject> records() {
		return new ArrayList<>(records);
	}

	public synchronized int merchantChecks() {
		return merchantChecks;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String answer;
		if (path.endsWith("/api/checkMerchant.htm")) {
			synchronized (this) {
				merchantChecks++;
			}
			answer = "{\"code\":\"000000\",\"msg\":\"merchant not verified\",\"isOK\":\"0\"}";
		} else if (path.endsWith("/api/bodyScale/submit_data.htm")) {
			answer = keep(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String keep(String form) {
		for (String field : form.split("&")) {
			if (field.startsWith("parameter=")) {
				try {
					JSONArray content = new JSONObject(URLDecoder.decode(field.substring(10),
							StandardCharsets.UTF_8)).getJSONArray("content");
					synchronized (this) {
						for (int i = 0; i < content.length(); i++) {
							records.add(content.getJSONObject(i));
						}
					}
					return "{\"code\":\"000000\",\"msg\":\"success\"}";
				} catch (JSONException e) {
					break;
				}
			}
		}
		return "{\"code\":\"100000\",\"msg\":\"no parameter\"}";
	}
}
