// Stand-in for the game's backend (not reachable here): a local HTTP server on 127.0.0.1 that checks and keeps what the app sends.
package com.ixtenix.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Routes answer requests by path prefix; a request a route accepts (2xx) is kept and can be read
 * back with {@link #received(String)}. Start it, point FunNetworks.setBaseUrl at {@link #url()}.
 * A test adds routes of its own with {@link #route(String, Route)}.
 */
public class BackendStandIn {

	/** One request as the backend got it. */
	public static class Request {
		public final String method;
		public final String path;
		public final Map<String, String> query;
		public final String body;

		Request(String method, String path, Map<String, String> query, String body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
		}

		@Override
		public String toString() {
			String text = body.trim();
			return method + " " + path + " " + query + " " + (text.length() > 300 ? text.substring(0, 300) + "..." : text);
		}
	}

	/** An answer: status, and a body (may be null). */
	public static class Answer {
		public final int status;
		public final String body;

		public Answer(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	public interface Route {
		Answer answer(Request request) throws Exception;
	}

	private static final ObjectMapper mapper = new ObjectMapper();
	private static final String APP_SIGNATURE_FILE = "src/main/assets/signature.json";

	private final JsonNode signatures;
	private final Map<String, Route> routes = new LinkedHashMap<>();
	private final List<Request> received = new ArrayList<>();
	private HttpServer server;

	/** Checks signatures with the magic of the app's assets/signature.json. */
	public BackendStandIn() throws IOException {
		this(mapper.readTree(new File(APP_SIGNATURE_FILE)).toString());
	}

	/** Checks signatures with the magic of the given signature.json content. */
	public BackendStandIn(String signatureJson) throws IOException {
		signatures = mapper.readTree(signatureJson);
		route("/rest/data/1/events", this::events);
		route("/rest/data/report/client/v1/", this::exceptionReport);
		route("/rest/iap/verify", this::verifyIap);
	}

	public synchronized void route(String pathPrefix, Route route) {
		routes.put(pathPrefix, route);
	}

	public BackendStandIn start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		log("listening on " + url());
		return this;
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Scheme, host and port, e.g. http://127.0.0.1:40123 */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The accepted requests whose path starts with pathPrefix, oldest first. */
	public synchronized List<Request> received(String pathPrefix) {
		List<Request> result = new ArrayList<>();
		for (Request request : received) {
			if (request.path.startsWith(pathPrefix)) {
				result.add(request);
			}
		}
		return result;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Answer answer;
		Request request = null;
		try {
			request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
					parseQuery(exchange.getRequestURI().getRawQuery()), read(exchange.getRequestBody()));
			Route route = findRoute(request.path);
			answer = route == null ? new Answer(404, "no such resource") : route.answer(request);
		} catch (Exception e) {
			answer = new Answer(400, "bad request: " + e);
		}
		if (answer.status >= 200 && answer.status < 300) {
			synchronized (this) {
				received.add(request);
			}
		}
		log(request + " -> " + answer.status);
		byte[] body = answer.body == null ? new byte[0] : answer.body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer.status, answer.status == 204 || body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized Route findRoute(String path) {
		Route found = null;
		String foundPrefix = "";
		for (Map.Entry<String, Route> entry : routes.entrySet()) {
			if (path.startsWith(entry.getKey()) && entry.getKey().length() > foundPrefix.length()) {
				found = entry.getValue();
				foundPrefix = entry.getKey();
			}
		}
		return found;
	}

	/** An event batch: a JSON array of events, each with its group (gid) and event id (eid). */
	private Answer events(Request request) throws Exception {
		if (!request.method.equals("POST")) {
			return new Answer(405, null);
		}
		Answer refused = checkSignature(request, "eventSignatureMagic");
		if (refused != null) {
			return refused;
		}
		JsonNode events = mapper.readTree(request.body);
		if (events == null || !events.isArray() || events.size() == 0) {
			return new Answer(400, "expected a JSON array of events");
		}
		for (JsonNode event : events) {
			if (!event.has("gid") || !event.has("eid")) {
				return new Answer(400, "event without gid/eid: " + event);
			}
		}
		return new Answer(200, "{}");
	}

	/** A crash report: /rest/data/report/client/v1/{type}/{platform}/ with a JSON object (with ts). */
	private Answer exceptionReport(Request request) throws Exception {
		if (!request.method.equals("POST")) {
			return new Answer(405, null);
		}
		String[] parts = request.path.substring("/rest/data/report/client/v1/".length()).split("/");
		if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
			return new Answer(404, "expected /rest/data/report/client/v1/{type}/{platform}/");
		}
		Answer refused = checkSignature(request, "exceptionSignatureMagic");
		if (refused != null) {
			return refused;
		}
		JsonNode report = mapper.readTree(request.body);
		if (report == null || !report.isObject() || !report.has("ts")) {
			return new Answer(400, "expected a JSON report with ts");
		}
		return new Answer(204, null);
	}

	/**
	 * Serves the grid from gridFile (read on each request): GET /rest/grid/{platform}/ signed as
	 * the app's common query parameters are, s = SHA-1 of u + t + the player id magic.
	 */
	public BackendStandIn serveGrid(File gridFile) {
		route("/rest/grid/", request -> {
			if (!request.method.equals("GET")) {
				return new Answer(405, null);
			}
			String magic = signatures.path("signatureMagic").getTextValue();
			if (magic == null || magic.isEmpty()) {
				magic = signatures.path("playerIdSignatureMagic").getTextValue();
			}
			String u = request.query.get("u");
			String t = request.query.get("t");
			String s = request.query.get("s");
			if (u == null || t == null || s == null || !sha1(u + t + magic).equalsIgnoreCase(s)) {
				return new Answer(403, "bad signature");
			}
			return new Answer(200, new String(java.nio.file.Files.readAllBytes(gridFile.toPath()), StandardCharsets.UTF_8));
		});
		return this;
	}

	/** s must be SHA-1 of uid + ts + magic, as the app signs; null when it is. */
	private Answer checkSignature(Request request, String typeMagicKey) throws Exception {
		String uid = request.query.get("uid");
		String ts = request.query.get("ts");
		String s = request.query.get("s");
		if (uid == null || ts == null || s == null) {
			return new Answer(400, "missing uid, ts or s");
		}
		String magic = signatures.path("signatureMagic").getTextValue();
		if (magic == null || magic.isEmpty()) {
			magic = signatures.path(typeMagicKey).getTextValue();
		}
		if (!sha1(uid + ts + magic).equalsIgnoreCase(s)) {
			return new Answer(403, "bad signature");
		}
		return null;
	}

	private static String sha1(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private static Map<String, String> parseQuery(String rawQuery) throws IOException {
		if (rawQuery == null || rawQuery.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<String, String> query = new HashMap<>();
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return query;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8 * 1024];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void log(String text) {
		System.out.println("backend: " + text);
	}

	private volatile boolean purchasesVerified;

	/** Purchase verification answers "not verified" (400) until a test calls this. */
	public void verifyPurchases() {
		purchasesVerified = true;
	}

	/** A purchase verification: a JSON object with itemId, signed with the IAP magic. */
	private Answer verifyIap(Request request) throws Exception {
		if (!request.method.equals("POST")) {
			return new Answer(405, null);
		}
		Answer refused = checkSignature(request, "iapSignatureMagic");
		if (refused != null) {
			return refused;
		}
		JsonNode purchase = mapper.readTree(request.body);
		if (purchase == null || !purchase.has("itemId")) {
			return new Answer(400, "expected a JSON purchase with itemId");
		}
		return purchasesVerified ? new Answer(200, "{}") : new Answer(400, "not verified");
	}
}
