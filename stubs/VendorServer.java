/*
 * Stand-in for the scale vendor's server, which can't be had here: a small HTTPS server on
 * 127.0.0.1, reached through a tunnel at the port that the https.proxyPort setting names, so that
 * the library's own requests reach it unchanged. Its key is the one in the javax.net.ssl.trustStore
 * file. The merchant check always refuses; submitted records are kept for reading.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor reads the trust-store path, its password and the proxy port from system
 * properties and uses that store as the server's own key. The HTTPS server takes a free port. Each
 * tunnel thread skips the CONNECT header lines, answers 200, then copies bytes both ways until a
 * side closes. Merchant checks are counted, and each object in the content array of a form field
 * named parameter is stored. records() returns a copy taken under the lock.
 */
public class VendorServer {
	private final HttpsServer server;
	private final ServerSocket tunnel;
	private final List<JSONObject> records = new ArrayList<>();
	private int merchantChecks;

	private VendorServer() throws IOException, GeneralSecurityException {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", this::handle);
		server.start();
		tunnel = new ServerSocket(Integer.parseInt(System.getProperty("https.proxyPort")), 50,
				InetAddress.getByName("127.0.0.1"));
		new Thread(this::acceptTunnels).start();
	}

	public static VendorServer start() throws IOException, GeneralSecurityException {
		return new VendorServer();
	}

	public void stop() throws IOException {
		tunnel.close();
		server.stop(0);
	}

	private void acceptTunnels() {
		try {
			while (true) {
				Socket client = tunnel.accept();
				Socket target = new Socket("127.0.0.1", server.getAddress().getPort());
				new Thread(() -> openTunnel(client, target)).start();
			}
		} catch (IOException stopped) {
			// the tunnel's socket is closed by stop()
		}
	}

	/** Answers the client's CONNECT request, then passes the TLS bytes both ways. */
	private static void openTunnel(Socket client, Socket target) {
		try {
			BufferedReader head = new BufferedReader(new InputStreamReader(client.getInputStream(),
					StandardCharsets.US_ASCII));
			String line;
			do {
				line = head.readLine();
			} while (line != null && !line.isEmpty());
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
					.getBytes(StandardCharsets.US_ASCII));
			new Thread(() -> pipe(target, client)).start();
			pipe(client, target);
		} catch (IOException closed) {
			pipe(client, target); // the client left before the tunnel opened: this closes both ends
		}
	}

	private static void pipe(Socket from, Socket to) {
		try (Socket in = from; Socket out = to) {
			in.getInputStream().transferTo(out.getOutputStream());
		} catch (IOException closed) {
			// either side has closed the link
		}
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
