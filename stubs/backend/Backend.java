/*
 * Stand-in for the app's REST backend: the server behind de.selnelin.app.retrofit.ApiService
 * (login, users, routes, hotspots, questions, groups, badges, info pool, uploads and files).
 * A small in-memory HTTP server (JDK com.sun.net.httpserver + Jackson) on the port of the app's
 * server_url setting, seeded from stubs/backend/seed.json; every write is kept while the JVM runs.
 * Wire format: bare snake_case JSON (ASCII only), errors as non-2xx {code, message}:
 * 1 wrong login (401), 3 log in again (401), 4 not found, 68 unknown user.
 */
package backend;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class Backend {

	private static final ObjectMapper JSON = new ObjectMapper();
	private static final Pattern URL = Pattern.compile("name=\"server_url\"[^>]*>\\s*([^<\\s]+)");
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]+)\"");
	/** Keys an upload may set; everything else (local ids, local paths, computed flags) is dropped. */
	private static final String[] PLACE = {"title", "description", "lat", "lon", "zip", "location", "province", "author_id", "created"};
	private static final String[] ROUTE = {"area_id", "area_title", "author_name", "start_lat", "start_lon", "end_lat", "end_lon", "duration", "length", "rise", "properties"};
	private static final String[] HOTSPOT = {"category_id", "category_name", "altitude", "publish", "route_server_id"};
	private static final String[] QUESTION = {"text", "answer_correct", "answer_wrong", "info_id", "publish", "route_server_id"};
	private static final String[] GROUP = {"mode", "route_id", "route_server_id", "copy_route_id"};
	private static final List<String> OPEN = Arrays.asList("reachable.php:server_reachable", "login_standard.php:login",
			"login_standard.php:register", "login_standard.php:reset_password", "login_standard.php:reset_password2",
			"login_standard.php:create_temporary_user", "login_facebook.php", "login_google.php");
	private static HttpServer server;
	private static Backend running;

	static {
		JSON.getFactory().configure(JsonGenerator.Feature.ESCAPE_NON_ASCII, true);
	}

	private final String base;
	private final SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final Map<String, Map<Long, ObjectNode>> db = new HashMap<>();
	private final Map<String, Long> tokens = new HashMap<>();
	/** "routes/7" or "hotspots/9" -> user id -> favorite_created. */
	private final Map<String, Map<Long, String>> favs = new HashMap<>();
	private final Map<Long, Set<Long>> members = new HashMap<>(), badges = new HashMap<>();
	/** "found/user/hotspot", "answered/…", "read/…", "done/user/route" -> what was sent. */
	private final Map<String, JsonNode> acts = new HashMap<>();
	private final Map<Long, String> tracks = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, ObjectNode> devices = new HashMap<>();
	private final Map<String, String> recovery = new HashMap<>();
	private JsonNode ranks, points;
	private long nextId = 1000;

	private Backend(String base, JsonNode seed) throws IOException {
		this.base = base;
		ranks = seed.path("ranks");
		points = seed.path("points");
		for (String table : Arrays.asList("users", "areas", "categories", "features", "badges", "about", "media", "quiz",
				"routes", "hotspots", "questions", "groups")) {
			for (JsonNode n : seed.path(table)) {
				ObjectNode o = (ObjectNode) n;
				rows(table).put(o.get("id").asLong(), o);
				images(o);
				// Seeded rows were last changed when they were created.
				if (o.has("created")) {
					o.put("_t", Timestamp.valueOf(o.get("created").asText()).getTime());
				}
				if (table.equals("routes")) {
					StringBuilder track = new StringBuilder();
					long time = 1400000000000L;
					for (JsonNode pt : o.remove("track")) {
						track.append(pt.get(0)).append(' ').append(pt.get(1)).append(' ').append(pt.get(2)).append(' ').append(time += 60000).append(',');
					}
					o.set("_features", o.remove("properties"));
					track(o, track.toString());
				}
			}
		}
		seed.path("user_badges").fields().forEachRemaining(e -> e.getValue().forEach(b -> set(badges, Long.parseLong(e.getKey())).add(b.asLong())));
		seed.path("favorites").forEach(f -> fav(f.get(0).asText(), f.get(1).asLong(), f.get(2).asLong(), true));
		seed.path("members").fields().forEachRemaining(e -> e.getValue().forEach(u -> set(members, Long.parseLong(e.getKey())).add(u.asLong())));
	}

	/** Starts the backend once per JVM on the server_url port; its threads are daemons. */
	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			String url = "http://localhost:18080";
			File[] res = new File("src/main/res/values").listFiles((d, n) -> n.endsWith(".xml"));
			for (File f : res == null ? new File[0] : res) {
				Matcher m = URL.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
				if (m.find()) {
					url = m.group(1).replaceAll("/+$", "");
				}
			}
			int port = URI.create(url).getPort();
			Backend b = new Backend(url, JSON.readTree(new File("stubs/backend/seed.json")));
			HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port < 0 ? 80 : port), 50);
			s.createContext("/", b::serve);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "backend");
				t.setDaemon(true);
				return t;
			}));
			// the dispatcher thread takes the daemon state of the thread that starts it
			Thread starter = new Thread(s::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			server = s;
			running = b;
			System.out.println("backend listening on " + url);
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("backend did not start", e);
		}
	}

	/** The push registration kept for the device (token, user_id, os), or null. */
	public static ObjectNode device(String deviceId) {
		synchronized (running) {
			return running.devices.get(deviceId);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		Thread.currentThread().join();
	}

	/* ---------------------------------------------------------------- transport */

	private void serve(HttpExchange x) throws IOException {
		int status = 200;
		byte[] out;
		String type = "application/json";
		try {
			String path = x.getRequestURI().getRawPath();
			Map<String, String> p = form(x.getRequestURI().getRawQuery());
			byte[] body = read(x.getRequestBody());
			String ctype = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
			// Bodies come plain: the app declares no Content-Encoding
			if (ctype.startsWith("multipart/")) {
				p.putAll(multipart(body, ctype));
			} else if (ctype.startsWith("application/x-www-form-urlencoded")) {
				p.putAll(form(new String(body, StandardCharsets.ISO_8859_1)));
			}
			Object res;
			synchronized (this) {
				res = path.endsWith(".php") ? call(x, path.substring(1) + (p.containsKey("t") ? ":" + p.get("t") : ""), p, body) : file(path);
			}
			if (res instanceof byte[]) {
				out = (byte[]) res;
				type = path.endsWith(".zip") ? "application/zip" : path.endsWith(".png") ? "image/png" : "image/jpeg";
			} else {
				out = res == null ? new byte[0] : JSON.writeValueAsBytes(res);
			}
		} catch (ApiError e) {
			status = e.status;
			out = JSON.writeValueAsBytes(JSON.createObjectNode().put("code", e.code).put("message", e.getMessage()));
		} catch (Exception e) {
			status = 500;
			out = JSON.writeValueAsBytes(JSON.createObjectNode().put("code", 99).put("message", String.valueOf(e)));
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = x.getResponseBody()) {
			os.write(out);
		}
	}

	private static final class ApiError extends RuntimeException {
		final int status, code;

		ApiError(int status, int code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0; ) {
			o.write(b, 0, n);
		}
		return o.toByteArray();
	}

	private static Map<String, String> form(String s) throws IOException {
		Map<String, String> m = new HashMap<>();
		for (String kv : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
			int i = kv.indexOf('=');
			m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		return m;
	}

	private static Map<String, String> multipart(byte[] body, String ctype) {
		Map<String, String> m = new HashMap<>();
		String boundary = ctype.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int h = part.indexOf("\r\n\r\n");
			Matcher n = NAME.matcher(h < 0 ? "" : part.substring(0, h));
			if (n.find()) {
				String v = part.substring(h + 4);
				v = v.endsWith("\r\n") ? v.substring(0, v.length() - 2) : v;
				m.put(n.group(1), new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	/* ---------------------------------------------------------------- endpoints */

	private Object call(HttpExchange x, String ep, Map<String, String> p, byte[] body) throws IOException {
		String token = x.getRequestHeaders().getFirst("Authorization");
		Long me = OPEN.contains(ep) ? null : tokens.get(token);
		String table = ep.substring(0, ep.indexOf('.'));
		if (!OPEN.contains(ep) && me == null) {
			throw new ApiError(401, 3, "Please log in again");
		}
		switch (ep) {
			case "reachable.php:server_reachable":
				return true;
			case "login_standard.php:login": {
				ObjectNode u = byEmail(p.get("email"));
				if (u == null || !u.path("password").asText().equals(p.get("password"))) {
					throw new ApiError(401, 1, "Wrong e-mail or password");
				}
				return own(u, login(u));
			}
			case "login_standard.php:register": {
				ObjectNode other = byEmail(need(p, "email")), u = rows("users").get(num(p, "temporary_user_id"));
				if (other != null && other != u) {
					throw new ApiError(409, 2, "This e-mail is already registered");
				}
				u = u != null && u.path("temporary").asBoolean() ? u : newUser();
				u.put("email", p.get("email")).put("password", need(p, "password")).put("temporary", false);
				if (u.path("name").asText("").isEmpty() || u.path("name").asText().startsWith("guest")) {
					u.put("name", p.get("email").replaceAll("@.*", ""));
				}
				return own(u, login(u));
			}
			case "login_standard.php:reset_password": {
				ObjectNode u = byEmail(need(p, "email"));
				if (u == null) {
					throw new ApiError(404, 68, "No user with this e-mail");
				}
				String code = UUID.randomUUID().toString().replace("-", "");
				recovery.put(code, u.get("email").asText());
				System.out.println("backend: mail to " + u.get("email").asText() + ": " + base + "/reset_password/" + code);
				return null;
			}
			case "login_standard.php:reset_password2": {
				String email = recovery.get(need(p, "recovery_password"));
				if (email == null || !email.equalsIgnoreCase(p.get("email"))) {
					throw new ApiError(400, 5, "The recovery code is not valid");
				}
				recovery.remove(p.get("recovery_password"));
				byEmail(email).put("password", need(p, "new_password"));
				return null;
			}
			case "login_standard.php:create_temporary_user": {
				ObjectNode u = newUser();
				u.put("temporary", true).put("email", "guest" + u.get("id") + "@localhost").put("name", "guest" + u.get("id"))
						.put("password", sha1(UUID.randomUUID().toString()));
				return own(u, login(u));
			}
			case "login_facebook.php":
				return external("facebook", p);
			case "login_google.php":
				return external("google", p);
			case "push_register.php":
				devices.put(need(p, "device_id"), JSON.createObjectNode().put("token", p.get("token")).put("user_id", num(p, "user_id")).put("os", p.get("os")));
				return null;
			case "push_unRegister.php":
				devices.remove(need(p, "device_id"));
				return null;

			case "about.php:all":
				return sorted("about", "sorting", false);
			case "badges.php:all":
			case "areas.php:all":
				return sorted(table, "id", false);
			case "properties.php:all":
				return sorted("features", "id", false);
			case "hotspot_categories.php:all":
				return sorted("categories", "id", false);
			case "questions.php:get_quiz":
				return sorted("quiz", "id", false);
			case "infopool.php:all": {
				ArrayNode a = JSON.createArrayNode();
				for (ObjectNode m : sorted("media", "sorting", false)) {
					String link = m.path("content_link").asText("");
					a.add(m.deepCopy().put("content_link", link.startsWith("/") ? base + link : link));
				}
				return a;
			}

			case "routes.php:get":
			case "hotspots.php:get": {
				JsonNode f = JSON.readTree(body);
				long viewer = f.path("user_fav_id").asLong(me);
				ArrayNode a = JSON.createArrayNode();
				for (ObjectNode n : sorted(table, "created", true)) {
					if (matches(table, n, f)) {
						a.add(table.equals("routes") ? route(n, viewer, false) : hotspot(n, viewer));
					}
				}
				return a;
			}
			case "routes.php:get_route_expanded":
				return route(need("routes", num(p, "route_id")), viewer(p, me), true);
			case "hotspots.php:get_hotspot":
				return hotspot(need("hotspots", num(p, "hotspot_id")), viewer(p, me));
			case "users.php:get_user_expanded": {
				ObjectNode u = rows("users").get(num(p, "user_id"));
				if (u == null) {
					throw new ApiError(404, 68, "This user does not exist");
				}
				return user(u, u.get("id").asLong() == me);
			}
			case "users.php:get_for_group": {
				ArrayNode a = JSON.createArrayNode();
				for (Long id : set(members, num(p, "group_id"))) {
					a.add(user(rows("users").get(id), false));
				}
				return a;
			}
			case "groups.php:get": {
				long uid = num(p, "user_id");
				ArrayNode a = JSON.createArrayNode();
				for (ObjectNode g : sorted("groups", "created", true)) {
					if (g.path("author_id").asLong() == uid || set(members, g.get("id").asLong()).contains(uid)) {
						a.add(group(g));
					}
				}
				return a;
			}
			case "history.php:all":
			case "protocol.php:all": {
				ArrayNode a = JSON.createArrayNode();
				for (ObjectNode e : sorted(table, "created", true)) {
					if (e.path("_user").asLong() == num(p, "user_id")) {
						a.add(pub(e));
					}
				}
				return a;
			}

			case "routes.php:favorite":
			case "hotspots.php:favorite": {
				ObjectNode n = need(table, num(p, table.equals("routes") ? "route_id" : "hotspot_id"));
				boolean on = Boolean.parseBoolean(p.get("favorite"));
				if (fav(table, n.get("id").asLong(), num(p, "user_id"), on) && on) {
					event(num(p, "user_id"), "FAVORITED", n);
				}
				return on;
			}
			case "groups.php:join": {
				ObjectNode g = byCode(p.get("code"));
				if (g == null) {
					throw new ApiError(404, 7, "There is no group with this code");
				}
				if (set(members, g.get("id").asLong()).add(num(p, "user_id"))) {
					event(num(p, "user_id"), "JOINED", g);
				}
				return null;
			}
			case "groups.php:leave": {
				ObjectNode g = need("groups", num(p, "group_id"));
				if (set(members, g.get("id").asLong()).remove(num(p, "user_id"))) {
					event(num(p, "user_id"), "LEFT", g);
				}
				return null;
			}
			case "groups.php:close": {
				ObjectNode g = rows("groups").remove(need("groups", num(p, "group_id")).get("id").asLong());
				members.remove(g.get("id").asLong());
				event(g.path("author_id").asLong(), "CLOSED", g);
				return null;
			}
			case "users.php:update": {
				ObjectNode u = need("users", num(p, "user_id"));
				u.put("name", p.get("name")).put("province", p.get("location"));
				image(u, "users", p.get("img"));
				event(u.get("id").asLong(), "UPDATED", u);
				return own(u, token);
			}
			case "users.php:update_preferences": {
				ObjectNode u = need("users", num(p, "user_id"));
				for (String k : Arrays.asList("notify_route_favorite", "notify_hotspot_favorite", "show_profile", "show_name", "show_img", "show_province")) {
					if (p.containsKey(k)) {
						u.put(k, Boolean.parseBoolean(p.get(k)));
					}
				}
				return true;
			}
			case "badges.php:award":
				need("badges", num(p, "badge_id"));
				set(badges, need("users", num(p, "user_id")).get("id").asLong()).add(num(p, "badge_id"));
				return true;

			case "routes.php:new": {
				ObjectNode r = take(p.get("route"), ROUTE);
				long id = r.get("id").asLong();
				ArrayNode features = JSON.createArrayNode();
				r.path("properties").forEach(f -> features.add(f.path("id").asLong()));
				r.remove("properties");
				r.set("_features", features);
				JsonNode author = rows("users").get(r.path("author_id").asLong());
				if (!r.hasNonNull("author_name") && author != null) {
					r.put("author_name", author.path("name").asText());
				}
				r.put("published", false).put("points", points.path("WALKED").asInt());
				image(r, "routes", p.get("image"));
				track(r, p.get("track") == null ? "" : p.get("track"));
				rows("routes").put(id, r);
				event(r.path("author_id").asLong(), "CREATED", r);
				return id;
			}
			case "routes.php:upload_completed":
			case "routes.php:publish": {
				ObjectNode r = rows("routes").get(num(p, "route_id"));
				if (r == null) {
					return false;
				}
				if (!r.path("published").asBoolean()) {
					r.put("published", true).put("_t", System.currentTimeMillis());
					event(r.path("author_id").asLong(), "PUBLISHED", r);
				}
				for (String kind : Arrays.asList("hotspots", "questions")) {
					for (ObjectNode n : children(kind, r)) {
						if (n.path("publish").asBoolean(true) && !n.path("published").asBoolean()) {
							n.put("published", true).put("_t", System.currentTimeMillis());
						}
					}
				}
				return ep.endsWith("publish") ? null : (Object) true;
			}
			case "routes.php:delete": {
				ObjectNode r = rows("routes").get(Long.valueOf(need(p, "route_id")));
				if (r == null || r.path("author_id").asLong() != num(p, "user_id")) {
					return false;
				}
				rows("hotspots").values().removeAll(children("hotspots", r));
				rows("questions").values().removeAll(children("questions", r));
				rows("routes").remove(r.get("id").asLong());
				return true;
			}
			case "hotspots.php:new":
			case "questions.php:new": {
				ObjectNode n = take(p.get(table.equals("hotspots") ? "hotspot" : "question"), table.equals("hotspots") ? HOTSPOT : QUESTION);
				JsonNode route = n.hasNonNull("route_server_id") ? rows("routes").get(n.get("route_server_id").asLong()) : null;
				n.set("route_id", n.remove("route_server_id"));
				n.put("published", n.path("publish").asBoolean(true) && route != null && route.path("published").asBoolean());
				image(n, table, p.get("image"));
				rows(table).put(n.get("id").asLong(), n);
				event(n.path("author_id").asLong(), "CREATED", n);
				return n.get("id").asLong();
			}
			case "groups.php:new": {
				ObjectNode g = take(p.get("group"), GROUP);
				for (String k : Arrays.asList("copy_route_id", "route_server_id")) {
					if (g.hasNonNull(k)) {
						g.set("route_id", g.get(k));
					}
					g.remove(k);
				}
				String code = null;
				while (code == null || byCode(code) != null) {
					code = Long.toString(Math.abs(UUID.randomUUID().getLeastSignificantBits() % 2176782336L), 36).toUpperCase();
				}
				g.put("code", code);
				image(g, "groups", p.get("image"));
				rows("groups").put(g.get("id").asLong(), g);
				set(members, g.get("id").asLong()).add(g.path("author_id").asLong());
				event(g.path("author_id").asLong(), "CREATED", g);
				return g.get("id").asLong();
			}
			case "routes.php:done": {
				ObjectNode r = need("routes", num(p, "route_id"));
				acts.put("done/" + num(p, "user_id") + "/" + r.get("id"), JSON.createObjectNode().put("done_length", num(p, "length"))
						.put("done_duration", num(p, "duration")).put("done_date", now()));
				event(num(p, "user_id"), "WALKED", r);
				return null;
			}
			case "hotspots.php:found":
				return act("found", "hotspots", "hotspot_id", "FOUND", p);
			case "questions.php:answered":
				return act("answered", "questions", "question_id", "ANSWERED", p);
			case "questions.php:answered_quiz":
				return act("answered_quiz", "quiz", "question_id", "ANSWERED", p);
			case "infopool.php:read":
				return act("read", "media", "info_id", "READ", p);
			case "routes.php:new_hotspots":
			case "routes.php:new_questions": {
				table = ep.endsWith("hotspots") ? "hotspots" : "questions";
				ArrayNode a = JSON.createArrayNode();
				for (ObjectNode n : children(table, need("routes", num(p, "route_id")))) {
					if (n.path("published").asBoolean() && n.path("_t").asLong() > num(p, "timestamp")) {
						a.add(table.equals("hotspots") ? hotspot(n, me) : question(n));
					}
				}
				return a;
			}
			default:
				throw new ApiError(404, 4, "Unknown call " + ep);
		}
	}

	/** Logs in with a Facebook or Google token: the account is known by the token, or for a Google ID token by its subject. */
	private ObjectNode external(String provider, Map<String, String> p) throws IOException {
		JsonNode part = JSON.readTree(need(p, "user")), claims = JSON.createObjectNode();
		String token = need(p, "token");
		String[] jwt = token.split("\\.");
		if (jwt.length == 3) {
			claims = JSON.readTree(Base64.getUrlDecoder().decode(jwt[1]));
		}
		String ext = provider + ":" + claims.path("sub").asText(claims.path("email").asText(token));
		ObjectNode u = null;
		for (ObjectNode n : rows("users").values()) {
			u = ext.equals(n.path("_ext").asText()) ? n : u;
		}
		if (u == null) {
			u = rows("users").get(part.path("id").asLong());
			u = u != null && u.path("temporary").asBoolean() ? u : newUser();
			u.put("_ext", ext).put("provider", provider).put("temporary", false).put("email", claims.path("email").asText(u.path("email").asText(null)));
			for (String k : Arrays.asList("name", "img_s", "img_l")) {
				if (!part.path(k).asText("").isEmpty()) {
					u.put(k, part.get(k).asText());
				}
			}
			if (!u.has("password")) {
				u.put("password", sha1(UUID.randomUUID().toString()));
			}
		}
		return own(u, login(u));
	}

	private Boolean act(String kind, String table, String key, String type, Map<String, String> p) {
		ObjectNode n = need(table, num(p, key));
		long user = need("users", num(p, "user_id")).get("id").asLong();
		if (acts.put(kind + "/" + user + "/" + n.get("id"), JSON.getNodeFactory().numberNode(num(p, "timestamp"))) == null) {
			event(user, type, n);
		}
		return true;
	}

	private boolean matches(String table, ObjectNode n, JsonNode f) {
		boolean routes = table.equals("routes");
		JsonNode b = f.path("bounds");
		double lat = n.path(routes ? "start_lat" : "lat").asDouble(), lon = n.path(routes ? "start_lon" : "lon").asDouble();
		boolean ok = n.path("published").asBoolean()
				&& (!f.hasNonNull("title") || n.path("title").asText("").toLowerCase().contains(f.get("title").asText().toLowerCase()))
				&& (!f.hasNonNull("zip") || n.path("zip").asText("").startsWith(f.get("zip").asText()))
				&& (!f.hasNonNull("location") || n.path("location").asText("").toLowerCase().contains(f.get("location").asText().toLowerCase()))
				&& (b.size() != 4 || lat >= b.get(0).asDouble() && lat <= b.get(1).asDouble() && (b.get(2).asDouble() <= b.get(3).asDouble()
				? lon >= b.get(2).asDouble() && lon <= b.get(3).asDouble() : lon >= b.get(2).asDouble() || lon <= b.get(3).asDouble()))
				&& (!f.path("only_fav").asBoolean() || favs(table, n).containsKey(f.path("user_fav_id").asLong()))
				&& (!f.hasNonNull("duration") || n.path("duration").asInt() <= f.get("duration").asInt())
				&& (!f.hasNonNull("length") || n.path("length").asInt() <= f.get("length").asInt());
		for (JsonNode feature : f.path("features")) {
			boolean has = false;
			for (JsonNode id : n.path("_features")) {
				has |= id.asLong() == feature.path("id").asLong();
			}
			ok &= has;
		}
		return ok;
	}

	/* ---------------------------------------------------------------- entities as sent */

	private ObjectNode route(ObjectNode r, long viewer, boolean expanded) {
		ObjectNode o = pub(r);
		long id = r.get("id").asLong();
		o.put("favorite_count", favs("routes", r).size()).put("favorite_created", favs("routes", r).get(viewer))
				.put("hotspot_count", published(children("hotspots", r)).size()).put("status", 6);
		JsonNode done = acts.get("done/" + viewer + "/" + id);
		if (done != null) {
			o.setAll((ObjectNode) done);
		}
		ArrayNode props = o.putArray("properties");
		r.path("_features").forEach(f -> {
			if (rows("features").containsKey(f.asLong())) {
				props.add(rows("features").get(f.asLong()));
			}
		});
		if (expanded) {
			ArrayNode hs = o.putArray("hotspots"), qs = o.putArray("questions");
			published(children("hotspots", r)).forEach(h -> hs.add(hotspot(h, viewer)));
			published(children("questions", r)).forEach(q -> qs.add(question(q)));
		}
		return o;
	}

	private ObjectNode hotspot(ObjectNode h, long viewer) {
		JsonNode author = rows("users").get(h.path("author_id").asLong());
		return pub(h).put("favorite_count", favs("hotspots", h).size()).put("favorite_created", favs("hotspots", h).get(viewer))
				.put("author_name", author == null ? null : author.path("name").asText(null))
				.put("author_show_name", author == null || author.path("show_name").asBoolean(true))
				.put("author_show_profile", author == null || author.path("show_profile").asBoolean(true))
				.put("queue", false).put("upload_status", 6);
	}

	private ObjectNode question(ObjectNode q) {
		return pub(q).put("queue", false).put("upload_status", 6);
	}

	private ObjectNode group(ObjectNode g) {
		JsonNode author = rows("users").get(g.path("author_id").asLong());
		return pub(g).put("member_count", set(members, g.get("id").asLong()).size())
				.put("author_name", author == null ? null : author.path("name").asText(null));
	}

	/** A user as others see it: no login data, private fields left out where the user hides them. */
	private ObjectNode user(ObjectNode u, boolean own) {
		ObjectNode o = pub(u);
		long id = u.get("id").asLong();
		List<ObjectNode> routes = new ArrayList<>(), hotspots = new ArrayList<>();
		for (ObjectNode r : published(sorted("routes", "created", true))) {
			if (r.path("author_id").asLong() == id) {
				routes.add(route(r, id, false));
			}
		}
		for (ObjectNode h : published(sorted("hotspots", "created", true))) {
			if (h.path("author_id").asLong() == id) {
				hotspots.add(hotspot(h, id));
			}
		}
		String rank = null;
		for (JsonNode r : ranks) {
			rank = u.path("points").asInt() >= r.get(0).asInt() ? r.get(1).asText() : rank;
		}
		o.put("count_routes", routes.size()).put("count_hotspots", hotspots.size()).put("rank_name", rank);
		o.putArray("routes").addAll(routes);
		o.putArray("hotspots").addAll(hotspots);
		ArrayNode bs = o.putArray("badges");
		set(badges, id).forEach(b -> bs.add(rows("badges").get(b)));
		if (!own) {
			o.remove(Arrays.asList("password", "email", "notify_route_favorite", "notify_hotspot_favorite"));
			for (String k : Arrays.asList("name", "img", "province")) {
				if (!u.path("show_" + k).asBoolean(true)) {
					o.remove(k.equals("img") ? Arrays.asList("img_s", "img_l") : Arrays.asList(k));
				}
			}
		}
		return o;
	}

	private ObjectNode own(ObjectNode u, String token) {
		return user(u, true).put("access_token", token);
	}

	/* ---------------------------------------------------------------- store */

	/** The rows of a table by id; a table is made on first use. */
	private Map<Long, ObjectNode> rows(String table) {
		return db.computeIfAbsent(table, k -> new TreeMap<>());
	}

	private ObjectNode need(String table, long id) {
		ObjectNode n = rows(table).get(id);
		if (n == null) {
			throw new ApiError(404, 4, "Not found: " + table + " " + id);
		}
		return n;
	}

	private static String need(Map<String, String> p, String key) {
		if (p.get(key) == null) {
			throw new ApiError(400, 4, "Missing " + key);
		}
		return p.get(key);
	}

	private static long num(Map<String, String> p, String key) {
		return Long.parseLong(need(p, key).trim());
	}

	private static long viewer(Map<String, String> p, long me) {
		return p.containsKey("user_fav_id") ? num(p, "user_fav_id") : me;
	}

	private static <T> Set<T> set(Map<Long, Set<T>> m, long key) {
		return m.computeIfAbsent(key, k -> new HashSet<>());
	}

	private List<ObjectNode> sorted(String table, String key, boolean desc) {
		List<ObjectNode> l = new ArrayList<>(rows(table).values());
		Comparator<ObjectNode> c = Comparator.comparing((ObjectNode n) -> n.path(key).isNumber() ? String.format("%020d", n.path(key).asLong()) : n.path(key).asText(""));
		l.sort(desc ? c.reversed() : c);
		return l;
	}

	private static List<ObjectNode> published(List<ObjectNode> l) {
		l.removeIf(n -> !n.path("published").asBoolean());
		return l;
	}

	private List<ObjectNode> children(String table, JsonNode route) {
		List<ObjectNode> l = new ArrayList<>();
		for (ObjectNode n : sorted(table, "created", false)) {
			if (n.path("route_id").asLong(-1) == route.get("id").asLong()) {
				l.add(n);
			}
		}
		return l;
	}

	private Map<Long, String> favs(String table, JsonNode n) {
		return favs.computeIfAbsent(table + "/" + n.get("id").asLong(), k -> new LinkedHashMap<>());
	}

	/** Sets a favorite; returns whether it changed. */
	private boolean fav(String table, long id, long user, boolean on) {
		Map<Long, String> f = favs(table, need(table, id));
		return on ? f.putIfAbsent(user, now()) == null : f.remove(user) != null;
	}

	/** Copy without the server's own keys (those starting with "_"). */
	private static ObjectNode pub(ObjectNode n) {
		ObjectNode o = n.deepCopy();
		n.fieldNames().forEachRemaining(k -> {
			if (k.startsWith("_")) {
				o.remove(k);
			}
		});
		return o;
	}

	/** Reads an uploaded entity, keeping only the keys the server takes from the app, under a new id. */
	private ObjectNode take(String json, String[] keys) throws IOException {
		JsonNode in = JSON.readTree(json == null ? "{}" : json);
		ObjectNode o = JSON.createObjectNode().put("id", nextId++);
		for (String k : PLACE) {
			if (in.has(k)) {
				o.set(k, in.get(k));
			}
		}
		for (String k : keys) {
			if (in.has(k)) {
				o.set(k, in.get(k));
			}
		}
		if (o.path("created").isNumber()) {
			o.put("created", dates.format(new Date(o.get("created").asLong())));
		}
		if (!o.hasNonNull("created")) {
			o.put("created", now());
		}
		o.put("_t", System.currentTimeMillis());
		return o;
	}

	private ObjectNode newUser() {
		ObjectNode u = JSON.createObjectNode().put("id", nextId++).put("temporary", false).putNull("provider").put("points", 0);
		for (String k : Arrays.asList("show_profile", "show_name", "show_img", "show_province", "notify_route_favorite", "notify_hotspot_favorite")) {
			u.put(k, true);
		}
		rows("users").put(u.get("id").asLong(), u);
		return u;
	}

	private ObjectNode byCode(String code) {
		for (ObjectNode g : rows("groups").values()) {
			if (g.path("code").asText().equalsIgnoreCase(code)) {
				return g;
			}
		}
		return null;
	}

	private ObjectNode byEmail(String email) {
		for (ObjectNode u : rows("users").values()) {
			if (email != null && email.equalsIgnoreCase(u.path("email").asText())) {
				return u;
			}
		}
		return null;
	}

	private String login(ObjectNode u) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, u.get("id").asLong());
		return token;
	}

	/** Records a history entry, and a protocol entry with the event's points, for the user. */
	private void event(long user, String type, JsonNode about) {
		ObjectNode u = rows("users").get(user);
		if (u == null) {
			return;
		}
		int pts = points.path(type).asInt();
		ObjectNode e = JSON.createObjectNode().put("id", nextId++).put("_user", user)
				.put("title", about.path("title").asText(about.path("text").asText(about.path("name").asText(null))))
				.put("img_s", about.path("img_s").asText(null)).put("event_type", type).put("created", now());
		rows("history").put(e.get("id").asLong(), e);
		if (pts > 0) {
			long id = nextId++;
			rows("protocol").put(id, e.deepCopy().put("id", id).put("points", pts));
			u.put("points", u.path("points").asInt() + pts);
		}
	}

	private String now() {
		return dates.format(new Date());
	}

	private static String sha1(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
				b.append(String.format("%02x", x));
			}
			return b.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/* ---------------------------------------------------------------- files */

	/** Keeps a route's track ("lat lon alt timeMs," per point) and names its track and tile zips. */
	private void track(ObjectNode r, String track) {
		long id = r.get("id").asLong();
		tracks.put(id, track);
		String[] pts = track.split(",");
		if (r.path("start_lat").asDouble() == 0 && pts.length > 1) {
			String[] a = pts[0].split(" "), b = pts[pts.length - 1].split(" ");
			r.put("start_lat", Double.parseDouble(a[0])).put("start_lon", Double.parseDouble(a[1]))
					.put("end_lat", Double.parseDouble(b[0])).put("end_lon", Double.parseDouble(b[1]));
		}
		r.put("route_data", "/tracks/" + id + ".zip");
		// Tiles cover the track's box, so a route without track points has none.
		if (!track.trim().isEmpty()) {
			r.put("tiles_file", "/tiles/" + id + ".zip").put("tiles_file_created", r.path("created").asText(now()));
		}
	}

	private Object file(String path) throws IOException {
		Matcher m = Pattern.compile("/(tracks|tiles)/(\\d+)\\.zip|/osm/\\d+/\\d+/\\d+\\.png").matcher(path);
		if (files.containsKey(path)) {
			return files.get(path);
		} else if (m.matches() && m.group(1) == null) {
			return png(0xE8F0E0, 256);
		} else if (m.matches() && tracks.containsKey(Long.valueOf(m.group(2)))) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				String track = tracks.get(Long.valueOf(m.group(2)));
				if (m.group(1).equals("tracks")) {
					zip.putNextEntry(new ZipEntry("track.txt"));
					zip.write(track.getBytes(StandardCharsets.US_ASCII));
				} else {
					tiles(zip, track);
				}
			}
			return bytes.toByteArray();
		}
		throw new ApiError(404, 4, "No file " + path);
	}

	/** Map tiles (XYZ, named zoom_x_y.png) over the track's box at zoom 13 to 15. */
	private static void tiles(ZipOutputStream zip, String track) throws IOException {
		double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
		for (String pt : track.split(",")) {
			String[] a = pt.trim().split(" ");
			if (a.length >= 2) {
				double lat = Double.parseDouble(a[0]), lon = Double.parseDouble(a[1]);
				minLat = Math.min(minLat, lat);
				maxLat = Math.max(maxLat, lat);
				minLon = Math.min(minLon, lon);
				maxLon = Math.max(maxLon, lon);
			}
		}
		byte[] tile = png(0xE8F0E0, 256);
		for (int z = 13; z <= 15 && minLat <= maxLat; z++) {
			int n = 1 << z, x0 = (int) ((minLon + 180) / 360 * n), x1 = (int) ((maxLon + 180) / 360 * n);
			int y0 = tileY(maxLat, n), y1 = tileY(minLat, n);
			for (int x = x0; x <= x1 && (x1 - x0 + 1) * (y1 - y0 + 1) <= 100; x++) {
				for (int y = y0; y <= y1; y++) {
					zip.putNextEntry(new ZipEntry(z + "_" + x + "_" + y + ".png"));
					zip.write(tile);
				}
			}
		}
	}

	private static int tileY(double lat, int n) {
		double r = Math.toRadians(lat);
		return (int) ((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n);
	}

	/** Keeps an uploaded Base64 JPEG as img_l and a smaller copy as img_s, under new file names. */
	private void image(ObjectNode n, String kind, String base64) throws IOException {
		if (base64 == null || base64.trim().isEmpty()) {
			return;
		}
		byte[] large = Base64.getMimeDecoder().decode(base64.trim()), small = large;
		BufferedImage in = ImageIO.read(new ByteArrayInputStream(large));
		if (in != null) {
			int w = Math.min(200, in.getWidth()), h = Math.max(1, in.getHeight() * w / in.getWidth());
			BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			out.createGraphics().drawImage(in, 0, 0, w, h, null);
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			ImageIO.write(out, "jpg", o);
			small = o.toByteArray();
		}
		String name = "/img/" + kind + "/" + n.get("id").asText() + "_" + nextId++;
		files.put(name + "_l.jpg", large);
		files.put(name + "_s.jpg", small);
		n.put("img_l", name + "_l.jpg").put("img_s", name + "_s.jpg");
	}

	/** Draws a plain picture for each image path the seed names, its colour taken from the path. */
	private void images(JsonNode n) throws IOException {
		for (String k : Arrays.asList("img_s", "img_l", "content_link")) {
			String path = n.path(k).asText("");
			if (path.startsWith("/") && !files.containsKey(path)) {
				files.put(path, png(path.hashCode() & 0xFFFFFF, k.equals("img_s") ? 96 : 320));
			}
		}
	}

	private static byte[] png(int rgb, int size) throws IOException {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		int[] px = new int[size * size];
		Arrays.fill(px, rgb);
		img.setRGB(0, 0, size, size, px, 0, size);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "png", o);
		return o.toByteArray();
	}
}
