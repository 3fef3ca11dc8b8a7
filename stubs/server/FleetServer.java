/*
 * Stand-in for the fleet servers the app talks to (www.fleet-portal.example, www.geo-api.example,
 * www.webtrace-api.example), for tests and local runs only. It commands no real vehicle and sends no SMS: the
 * account, vehicles, tracks, geofences and settings live in memory, seeded from fleet-data.txt beside this file
 * (override with -Dfleet.data=PATH), and every answer is computed from that state and the request.
 * The app reaches it as its HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=PORT), so each request arrives in
 * absolute form. Answers use the dataset XML of shared/gaps/server-api.md §2.
 * Run: java stubs/server/FleetServer.java PORT   (from the repository root)
 */
package server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class FleetServer {
	public static final String COOKIE = "WTSESSID";
	static final String FP = "www.fleet-portal.example", GEO = "www.geo-api.example", WT = "www.webtrace-api.example";
	static final Set<String> FP_PATHS = Set.of("user/getUserProfileData", "user/setUserProfileData",
			"device/getDeviceList", "device/getHistoryList", "device/getHistoryStatusList", "device/getHistoryLineList",
			"geofence/getGeofenceList", "geofence/getGeofenceAlertList", "geofence/addGeofence",
			"geofence/editGeofence", "geofence/delGeofence");
	static final Map<String, String> SALTS = Map.of("ARM", "SD SMS to arm | ARM ", "DISARM", "SD SMS to disarm | DISARM ",
			"STOP", "SD SMS to stop | ", "START", "SD SMS to start | ");
	static final DateTimeFormatter OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
	static final DateTimeFormatter IN = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");
	static final Pattern ICON = Pattern.compile("([A-Za-z0-9]+)_(moving|offline|stop)_m\\.png");
	static final long HOUR = 3600000L;

	record Point(long time, double lon, double lat, int speed, String street) {}

	/** An error answer: code and message go into the error dataset. */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String code;

		Fail(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final HttpServer http;
	private final long start = System.currentTimeMillis() / 1000 * 1000;
	private final Map<String, List<Map<String, String>>> recs = new HashMap<>();
	private final Map<Integer, List<Point>> tracks = new HashMap<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, byte[]> images = new HashMap<>();
	private int nextGeofenceId;

	private FleetServer(int port, Path data) throws IOException {
		load(data);
		nextGeofenceId = all("geofence").stream().mapToInt(g -> Integer.parseInt(g.get("geofence_id"))).max().orElse(0);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static FleetServer start(int port) {
		try {
			return new FleetServer(port, Path.of(System.getProperty("fleet.data", "stubs/server/fleet-data.txt")));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static FleetServer startAsProxy() {
		FleetServer server = start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		if (String.valueOf(getPort()).equals(System.getProperty("http.proxyPort"))) {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		http.stop(0);
	}

	public static void main(String[] args) {
		FleetServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Fleet stand-in server on 127.0.0.1:" + server.getPort() + " (use it as the HTTP proxy)");
	}

	// ---- seed data ----

	private void load(Path file) throws IOException {
		List<Point> track = null;
		String street = "";
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			if (Character.isDigit(line.charAt(0))) {
				String[] f = line.split(" +", 5);
				if (f.length > 4)
					street = f[4];
				track.add(new Point(start - Long.parseLong(f[0]) * 60000, Double.parseDouble(f[1]),
						Double.parseDouble(f[2]), Integer.parseInt(f[3]), street));
				continue;
			}
			String[] kv = line.split(" ", 2);
			if (kv[0].equals("track")) {
				track = tracks.computeIfAbsent(Integer.parseInt(kv[1].trim()), k -> new ArrayList<>());
				continue;
			}
			Map<String, String> r = new LinkedHashMap<>();
			for (String p : kv[1].split("\\|")) {
				int i = p.indexOf('=');
				r.put(p.substring(0, i).trim(), p.substring(i + 1).trim());
			}
			recs.computeIfAbsent(kv[0], k -> new ArrayList<>()).add(r);
		}
		tracks.values().forEach(t -> t.sort(Comparator.comparingLong(Point::time)));
	}

	private List<Map<String, String>> all(String kind) {
		return recs.computeIfAbsent(kind, k -> new ArrayList<>());
	}

	private Map<String, String> find(String kind, String key, String value) {
		return all(kind).stream().filter(r -> r.get(key) != null && r.get(key).equals(value)).findFirst().orElse(null);
	}

	private Map<String, String> one(String kind) {
		return all(kind).isEmpty() ? Map.of() : all(kind).get(0);
	}

	private Map<String, String> vehicle(String id) {
		Map<String, String> v = find("vehicle", "id", String.valueOf(Integer.parseInt(id)));
		if (v == null)
			throw new Fail("002", "Unknown device " + id);
		return v;
	}

	private List<Point> track(Map<String, String> v) {
		return tracks.getOrDefault(Integer.parseInt(v.get("id")), List.of());
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost()
					: String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			Object answer;
			synchronized (this) {
				try {
					Map<String, String> q = new HashMap<>();
					if (uri.getRawQuery() != null)
						for (String p : uri.getRawQuery().split("&")) {
							String[] kv = p.split("=", 2);
							q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
									kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
						}
					answer = route(host.toLowerCase(Locale.ROOT), uri.getRawPath(), q, ex);
				} catch (Fail f) {
					answer = error(f.code, f.getMessage());
				} catch (RuntimeException e) {
					answer = error("001", "Bad request: " + e);
				}
			}
			byte[] body = answer instanceof byte[] b ? b
					: String.valueOf(answer == null ? "Not found\n" : answer).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "image/png"
					: answer == null ? "text/plain; charset=UTF-8" : "text/xml; charset=UTF-8");
			ex.sendResponseHeaders(answer == null ? 404 : 200, body.length);
			ex.getResponseBody().write(body);
		} finally {
			ex.close();
		}
	}

	/** The answer: an XML String, PNG bytes, or null for 404. */
	private Object route(String host, String path, Map<String, String> q, HttpExchange ex) {
		boolean api = path.equals("/api/") || path.equals("/api");
		if (host.equals(FP)) {
			if (path.startsWith("/img/webtrace/dashboard/"))
				return icon(path.substring(24));
			String ep = path.startsWith("/webtrace_mobile/") ? path.substring(17) : "";
			if (ep.equals("main/login"))
				return login(q, ex);
			if (ep.equals("main/logout"))
				return logout(ex);
			if (!FP_PATHS.contains(ep))
				return null;
			Map<String, String> user = sessionUser(ex);
			if (user == null)
				return error("003", "Login expired or missing");
			return switch (ep) {
			case "user/getUserProfileData" -> dataset(profile(user));
			case "user/setUserProfileData" -> setProfile(user, q);
			case "device/getDeviceList" -> deviceList(q);
			case "device/getHistoryList" -> historyList(q);
			case "device/getHistoryStatusList" -> historyStatusList(q);
			case "device/getHistoryLineList" -> historyLineList(q);
			case "geofence/getGeofenceList" -> geofenceList(user, q);
			case "geofence/getGeofenceAlertList" -> alertList(q);
			case "geofence/addGeofence" -> addGeofence(user, q);
			case "geofence/editGeofence" -> editGeofence(user, q);
			default -> delGeofence(user, q);
			};
		}
		if (host.equals(GEO)) {
			if (path.equals("/map/preset.xml"))
				return preset();
			if (path.startsWith("/map/tiles/"))
				return tile(path.substring(11));
			return api ? geo(q.get("mode") + "/" + q.get("act"), q) : null;
		}
		if (host.equals(WT) && api && "webtrace".equals(q.get("mode")) && "get_sd_version".equals(q.get("act")))
			return dataset(pick(one("sd_version"), "js_version", "css_version", "content_version", "map_version",
					"cache_version", "img_version", "api_version"));
		return null;
	}

	private Object geo(String call, Map<String, String> q) {
		switch (call) {
		case "webtrace/payment_view": {
			Map<String, String> b = find("billing", "user_id", q.get("user_id"));
			return b == null ? dataset() : dataset(pick(b, "payment_mode", "start_date", "end_date", "amount"));
		}
		case "webtrace/user_settings": {
			Map<String, String> s = find("settings", "user_id", q.get("user_id"));
			return s == null ? dataset() : dataset(pick(s, "refresh_rate"));
		}
		case "webtrace/device_settings": {
			Map<String, String> s = find("device_settings", "device_id", vehicle(q.get("device_id")).get("id"));
			Map<String, String> r = new LinkedHashMap<>(s == null ? Map.of() : s);
			r.remove("device_id");
			return dataset(r);
		}
		case "webtrace/set_device_settings":
			return dataset(rec("data", setDeviceSettings(q) ? "1" : "0"));
		case "webtrace/is_immobilize": {
			List<Map<String, String>> out = new ArrayList<>();
			for (String id : q.getOrDefault("device_id", "").split(",")) {
				Map<String, String> v = find("vehicle", "id", id.trim());
				if (v != null)
					out.add(rec("device_id", v.get("id"), "immobilize", v.get("stopped")));
			}
			return dataset(out);
		}
		case "sms/receive_sms":
			return dataset(rec("data", sms(q.get("text")) ? "1" : "0"));
		case "version/detail": {
			Map<String, String> v = one("version");
			Map<String, String> r = pick(v, "ver", "vercat", "ga", "ads_id", "ads_rf");
			if (q.get("app_ver") != null && v.get("latest") != null && older(q.get("app_ver"), v.get("latest")))
				r.putAll(pick(v, "umsg", "uurl"));
			return dataset(r);
		}
		case "geo/country_list":
			return dataset(all("country").stream().map(c -> pick(c, "code", "name")).toList());
		case "geo/state_list":
			return dataset(all("state").stream().filter(s -> s.get("country").equalsIgnoreCase(q.get("country")))
					.map(s -> pick(s, "code", "name", "country")).toList());
		default:
			return null;
		}
	}

	// ---- fleet portal: session and profile ----

	private Object login(Map<String, String> q, HttpExchange ex) {
		Map<String, String> a = find("account", "username", q.get("username"));
		if (a == null || !a.get("password").equals(q.get("userpassword")))
			return dataset(rec("LoginResult", "false"));
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, a.get("user_id"));
		ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/");
		return dataset(rec("LoginResult", "true", "UserId", a.get("user_id"), "SessionId", sid, "UserLevel",
				a.get("user_level")));
	}

	private Object logout(HttpExchange ex) {
		String sid = cookie(ex);
		if (sid != null && sessions.remove(sid) != null)
			ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0");
		return dataset(rec("LoginResult", "true"));
	}

	private String cookie(HttpExchange ex) {
		for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String c : h.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(COOKIE))
					return kv[1];
			}
		return null;
	}

	private Map<String, String> sessionUser(HttpExchange ex) {
		String uid = sessions.get(String.valueOf(cookie(ex)));
		return uid == null ? null : find("account", "user_id", uid);
	}

	private Map<String, String> profile(Map<String, String> a) {
		Map<String, String> r = pick(a, "user_id", "username", "company_name", "country", "address", "postal_code",
				"office_phone", "mobile_phone", "email", "map_id", "lon", "lat");
		r.put("x", a.getOrDefault("x", mx(Double.parseDouble(a.get("lon")))));
		r.put("y", a.getOrDefault("y", my(Double.parseDouble(a.get("lat")))));
		return r;
	}

	private Object setProfile(Map<String, String> a, Map<String, String> q) {
		Map<String, String> changed = new HashMap<>();
		for (String k : List.of("company_name", "country", "address", "postal_code", "office_phone", "mobile_phone",
				"email", "map_id", "lon", "lat", "xx", "yy"))
			if (q.containsKey(k))
				changed.put(k.equals("xx") ? "x" : k.equals("yy") ? "y" : k, q.get(k));
		for (String k : List.of("map_id"))
			if (changed.containsKey(k))
				Integer.parseInt(changed.get(k));
		for (String k : List.of("lon", "lat", "x", "y"))
			if (changed.containsKey(k))
				Double.parseDouble(changed.get(k));
		a.putAll(changed);
		return dataset(rec("result", "true"));
	}

	// ---- fleet portal: devices and history ----

	private Object deviceList(Map<String, String> q) {
		String key = q.getOrDefault("searchkey", "").toLowerCase(Locale.ROOT);
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> v : all("vehicle")) {
			if (!v.get("name").toLowerCase(Locale.ROOT).contains(key))
				continue;
			List<Point> t = track(v);
			Map<String, String> r = rec("id", v.get("id"), "name", v.get("name"));
			if (!t.isEmpty()) {
				Point p = t.get(t.size() - 1), b = t.size() > 1 ? t.get(t.size() - 2) : p;
				String[] dt = OUT.format(Instant.ofEpochMilli(p.time())).split(" ");
				long heading = p.lon() == b.lon() && p.lat() == b.lat() ? 0 : Math.round((Math.toDegrees(Math.atan2(
						(p.lon() - b.lon()) * Math.cos(Math.toRadians(p.lat())), p.lat() - b.lat())) + 360) % 360);
				r.putAll(rec("date", dt[0], "time", dt[1], "lon", p.lon(), "lat", p.lat(), "x", mx(p.lon()), "y",
						my(p.lat()), "speed", p.speed(), "street", p.street(), "heading", heading));
			}
			r.putAll(rec("device_status", v.get("device_status"), "immobilize", v.get("immobilize"), "vehicle_type",
					v.get("vehicle_type"), "current_username", v.get("driver")));
			out.add(r);
		}
		Comparator<Map<String, String>> order = switch (q.getOrDefault("sortby", "")) {
		case "device_name" -> Comparator.comparing(r -> r.get("name"));
		case "current_username" -> Comparator.comparing(r -> String.valueOf(r.get("current_username")));
		case "date_time" -> Comparator.comparing(r -> r.getOrDefault("date", "") + " " + r.getOrDefault("time", ""));
		default -> Comparator.comparingInt(r -> Integer.parseInt(r.get("id")));
		};
		out.sort(order);
		return dataset(out);
	}

	/** The points of dev_id with datetime1 <= time < datetime2. */
	private List<Point> range(Map<String, String> q) {
		long from = time(q.get("datetime1")), to = time(q.get("datetime2"));
		return track(vehicle(q.get("dev_id"))).stream().filter(p -> p.time() >= from && p.time() < to).toList();
	}

	private Object historyList(Map<String, String> q) {
		Map<String, String> v = vehicle(q.get("dev_id"));
		long interval = Math.max(0, Long.parseLong(q.getOrDefault("interval", "0"))) * 1000;
		List<Map<String, String>> out = new ArrayList<>();
		long last = Long.MIN_VALUE;
		for (Point p : range(q)) {
			if (last != Long.MIN_VALUE && p.time() - last < interval)
				continue;
			last = p.time();
			String dt = OUT.format(Instant.ofEpochMilli(p.time()));
			out.add(rec("x", mx(p.lon()), "y", my(p.lat()), "lon", p.lon(), "lat", p.lat(), "date_time", dt, "speed",
					p.speed(), "street", p.street(), "current_username", v.get("driver"), "country",
					v.get("country_id"), "date3", dt));
		}
		return dataset(out);
	}

	private Object historyStatusList(Map<String, String> q) {
		long from = time(q.get("datetime1")), to = time(q.get("datetime2"));
		if (to - from > 31 * 24 * HOUR)
			throw new Fail("001", "Range longer than 31 days");
		int interval = Integer.parseInt(q.getOrDefault("interval", "120"));
		if (interval <= 0 || 3600 % interval != 0)
			interval = 120;
		List<Point> points = track(vehicle(q.get("dev_id")));
		List<Map<String, String>> out = new ArrayList<>();
		for (long h = from / HOUR * HOUR; h < to; h += HOUR) {
			int[] slots = new int[3600 / interval];
			Arrays.fill(slots, 4);
			for (Point p : points)
				if (p.time() >= h && p.time() < h + HOUR) {
					int i = (int) ((p.time() - h) / 1000 / interval);
					slots[i] = p.speed() > 0 || slots[i] == 2 ? 2 : 1;
				}
			out.add(rec("datetime", OUT.format(Instant.ofEpochMilli(h)), "status",
					Arrays.stream(slots).mapToObj(String::valueOf).collect(Collectors.joining(","))));
		}
		return dataset(out);
	}

	/** One polyline per run of points without a gap of more than 10 minutes. */
	private Object historyLineList(Map<String, String> q) {
		Map<String, String> v = vehicle(q.get("dev_id"));
		List<Map<String, String>> out = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		long last = 0;
		for (Point p : range(q)) {
			if (line.length() > 0 && p.time() - last > 10 * 60000) {
				out.add(rec("data", line.toString()));
				line.setLength(0);
			}
			last = p.time();
			line.append(line.length() > 0 ? "->" : "").append(String.join(",", mx(p.lon()), my(p.lat()),
					String.valueOf(p.lon()), String.valueOf(p.lat()), String.valueOf(p.speed()),
					p.street().replace(",", " "), v.get("country_id"), OUT.format(Instant.ofEpochMilli(p.time())),
					v.get("driver")));
		}
		if (line.length() > 0)
			out.add(rec("data", line.toString()));
		return dataset(out);
	}

	// ---- fleet portal: geofences ----

	private Object geofenceList(Map<String, String> user, Map<String, String> q) {
		String dev = q.getOrDefault("device_id", "0");
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> g : all("geofence")) {
			if (!g.get("user_id").equals(user.get("user_id")) || !dev.equals("0") && !dev.equals(g.get("device_id")))
				continue;
			double lon = Double.parseDouble(g.get("lon")), lat = Double.parseDouble(g.get("lat"));
			Map<String, String> v = find("vehicle", "id", g.get("device_id"));
			Map<String, String> r = pick(g, "device_id", "geofence_id", "user_id", "geofence_name");
			r.putAll(rec("x", mx(lon), "y", my(lat), "lon", lon, "lat", lat));
			r.putAll(pick(g, "radius", "location_name", "postal", "action", "start_date", "end_date", "sms_alert"));
			r.putAll(rec("country_id", v == null ? null : v.get("country_id"), "utm_zone",
					(int) Math.floor((lon + 180) / 6) + 1, "is_south", lat < 0 ? 1 : 0));
			out.add(r);
		}
		return dataset(out);
	}

	private Object alertList(Map<String, String> q) {
		String key = q.getOrDefault("searchkey", "").toLowerCase(Locale.ROOT);
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> a : all("alert"))
			if (a.get("name").toLowerCase(Locale.ROOT).contains(key)) {
				long t = start - Long.parseLong(a.get("minutes_ago")) * 60000;
				out.add(rec("id", a.get("id"), "name", a.get("name"), "loc", a.get("loc"), "ldt",
						OUT.format(Instant.ofEpochMilli(t)), "lmk", t / 1000, "cond", a.get("cond")));
			}
		String sort = q.getOrDefault("sortby", "");
		if (Set.of("name", "loc", "ldt", "cond").contains(sort))
			out.sort(Comparator.comparing(r -> r.get(sort)));
		else
			out.sort(Comparator.comparingInt(r -> Integer.parseInt(r.get("id"))));
		return dataset(out);
	}

	private Object addGeofence(Map<String, String> user, Map<String, String> q) {
		Map<String, String> v = vehicle(q.get("device_id"));
		Map<String, String> g = rec("user_id", user.get("user_id"));
		fillGeofence(g, v, user, q);
		g.put("geofence_id", String.valueOf(++nextGeofenceId));
		all("geofence").add(g);
		return dataset(rec("device_id", v.get("id"), "con_id", v.get("con_id"), "geofence_id", g.get("geofence_id"),
				"result", "true"));
	}

	private Object editGeofence(Map<String, String> user, Map<String, String> q) {
		Map<String, String> g = ownGeofence(user, q.get("geofence_id"));
		Map<String, String> v = vehicle(q.get("device_id"));
		fillGeofence(g, v, user, q);
		return dataset(rec("device_id", v.get("id"), "geofence_id", g.get("geofence_id"), "result", "true"));
	}

	private Object delGeofence(Map<String, String> user, Map<String, String> q) {
		Map<String, String> g = ownGeofence(user, q.get("geofence_id"));
		all("geofence").remove(g);
		return dataset(pick(g, "device_id", "geofence_id"));
	}

	private Map<String, String> ownGeofence(Map<String, String> user, String id) {
		Map<String, String> g = find("geofence", "geofence_id", String.valueOf(Integer.parseInt(id)));
		if (g == null || !g.get("user_id").equals(user.get("user_id")))
			throw new Fail("002", "Unknown geofence " + id);
		return g;
	}

	private void fillGeofence(Map<String, String> g, Map<String, String> v, Map<String, String> user,
			Map<String, String> q) {
		double lon, lat;
		String postal = q.getOrDefault("postal", "");
		if ("center_postal_range_meter".equals(q.get("type"))) {
			Map<String, String> a = find("account", "postal_code", postal);
			if (a == null)
				throw new Fail("002", "Unknown postal code " + postal);
			lon = Double.parseDouble(a.get("lon"));
			lat = Double.parseDouble(a.get("lat"));
		} else {
			lon = Double.parseDouble(q.get("ctr_lon"));
			lat = Double.parseDouble(q.get("ctr_lat"));
		}
		String action = q.getOrDefault("action_name", "");
		g.putAll(rec("device_id", v.get("id"), "geofence_name", q.getOrDefault("geofence_zone_name", ""),
				"location_name", nearestStreet(lon, lat), "postal", postal, "lon", lon, "lat", lat, "radius",
				Integer.parseInt(q.get("radius")), "action", action.matches("\\d+") ? action : "0", "action_name",
				action, "start_date", OUT.format(Instant.ofEpochMilli(time(q.get("datetime1")))), "end_date",
				OUT.format(Instant.ofEpochMilli(time(q.get("datetime2")))), "sms_alert",
				"true".equals(q.get("sms_alert")) ? 1 : 0, "phone_no", q.getOrDefault("phone_no", "")));
	}

	private String nearestStreet(double lon, double lat) {
		return tracks.values().stream().flatMap(List::stream)
				.min(Comparator.comparingDouble(p -> Math.hypot(p.lon() - lon, p.lat() - lat)))
				.map(Point::street).orElse("");
	}

	// ---- geo api: device settings and SMS commands ----

	private boolean setDeviceSettings(Map<String, String> q) {
		Map<String, String> v = find("vehicle", "id", q.get("device_id"));
		if (v == null)
			return false;
		Map<String, String> s = find("device_settings", "device_id", v.get("id"));
		if (s == null)
			all("device_settings").add(s = rec("device_id", v.get("id"), "sms_limit", 0));
		Integer.parseInt(q.getOrDefault("speeding_limit", "0"));
		for (String k : List.of("towing_email", "towing_sms", "speeding_limit", "speeding_email", "speeding_sms",
				"towing_settings_email", "towing_settings_sms", "speeding_settings_email", "speeding_settings_sms"))
			if (q.containsKey(k))
				s.put(k, q.get(k));
		return true;
	}

	/** Executes a signed SMS-API command: {@code WEBTRACE <cmd> <data> <md5(salt + data)>}. */
	private boolean sms(String text) {
		if (text == null || !text.startsWith("WEBTRACE "))
			return false;
		int sp = text.indexOf(' ', 9), last = text.lastIndexOf(' ');
		if (sp < 0 || last <= sp)
			return false;
		String cmd = text.substring(9, sp), data = text.substring(sp + 1, last);
		if (!SALTS.containsKey(cmd) || !md5(SALTS.get(cmd) + data).equals(text.substring(last + 1)))
			return false;
		String[] f = data.split(" ");
		int n = Map.of("ARM", 6, "DISARM", 2, "STOP", 4, "START", 4).get(cmd), dev = cmd.equals("ARM") ? 2 : 0;
		if (f.length != n || find("account", "user_id", f[dev + 1]) == null)
			return false;
		Map<String, String> v = find("vehicle", "id", f[dev]);
		if (v == null)
			return false;
		switch (cmd) {
		case "ARM": {
			String[] ll = f[0].split(",");
			double lon = Double.parseDouble(ll[0]), lat = Double.parseDouble(ll[1]);
			all("geofence").removeIf(g -> v.get("id").equals(g.get("device_id")) && "1".equals(g.get("arm")));
			all("geofence").add(rec("geofence_id", ++nextGeofenceId, "user_id", f[3], "device_id", v.get("id"),
					"geofence_name", "Arm car " + v.get("name"), "location_name", nearestStreet(lon, lat), "postal", "",
					"lon", lon, "lat", lat, "radius", Integer.parseInt(f[1]), "action", 0, "start_date",
					OUT.format(Instant.now()), "end_date", OUT.format(Instant.now().plusSeconds(365 * 86400L)),
					"sms_alert", f[5].equals("0") ? 0 : 1, "phone_no", f[5], "email", f[4], "arm", 1));
			return true;
		}
		case "DISARM":
			all("geofence").removeIf(g -> v.get("id").equals(g.get("device_id")) && "1".equals(g.get("arm")));
			return true;
		default:
			if (!"true".equals(v.get("immobilize")))
				return false;
			v.put("stopped", cmd.equals("STOP") ? "1" : "0");
			return true;
		}
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** True when dotted version a is lower than b (numeric parts compared in turn). */
	static boolean older(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? leadingInt(x[i]) : 0, r = i < y.length ? leadingInt(y[i]) : 0;
			if (p != r)
				return p < r;
		}
		return false;
	}

	static int leadingInt(String s) {
		Matcher m = Pattern.compile("^\\d{1,9}").matcher(s.trim());
		return m.find() ? Integer.parseInt(m.group()) : 0;
	}

	// ---- maps and icons ----

	private String preset() {
		Map<String, String> m = one("map");
		int min = Integer.parseInt(m.get("min_zoom")), max = Integer.parseInt(m.get("max_zoom"));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<presets>\n  <preset name=\"")
				.append(esc(m.get("name"))).append("\" url=\"").append(esc(m.get("url"))).append("\">\n");
		for (int z = min; z <= max; z++)
			sb.append("    <level ordinal=\"").append(z - min).append("\" zoom=\"").append(z).append("\"/>\n");
		return sb.append("  </preset>\n</presets>\n").toString();
	}

	private byte[] tile(String zxy) {
		Matcher m = Pattern.compile("(\\d{1,2})/(\\d{1,7})/(\\d{1,7})\\.png").matcher(zxy);
		if (!m.matches())
			return null;
		int z = Integer.parseInt(m.group(1)), x = Integer.parseInt(m.group(2)), y = Integer.parseInt(m.group(3));
		if (z > Integer.parseInt(one("map").get("max_zoom")) || x >= 1 << z || y >= 1 << z)
			return null;
		return image("tile", 256, g -> {
			g.setColor(new Color(0xF2EFE9));
			g.fillRect(0, 0, 256, 256);
			g.setColor(new Color(0xC8C4BC));
			g.drawLine(0, 0, 255, 0);
			g.drawLine(0, 0, 0, 255);
		});
	}

	private byte[] icon(String name) {
		Matcher m = ICON.matcher(name);
		if (!m.matches() || find("vehicle", "vehicle_type", m.group(1)) == null)
			return null;
		Color c = Map.of("moving", new Color(0x2E9E3E), "offline", new Color(0xD03A2F), "stop", new Color(0xF2C12E))
				.get(m.group(2));
		return image(name, 32, g -> {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(c);
			g.fillOval(3, 3, 26, 26);
			g.setColor(Color.DARK_GRAY);
			g.setStroke(new BasicStroke(2));
			g.drawOval(3, 3, 26, 26);
		});
	}

	private byte[] image(String key, int size, java.util.function.Consumer<Graphics2D> paint) {
		return images.computeIfAbsent(key, k -> {
			if (System.getProperty("java.awt.headless") == null)
				System.setProperty("java.awt.headless", "true");
			BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			paint.accept(g);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(img, "png", out);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return out.toByteArray();
		});
	}

	// ---- values and XML ----

	private long time(String s) {
		return LocalDateTime.parse(s, IN).toInstant(ZoneOffset.UTC).toEpochMilli();
	}

	static String mx(double lon) {
		return String.format(Locale.ROOT, "%.2f", lon * 20037508.34 / 180);
	}

	static String my(double lat) {
		return String.format(Locale.ROOT, "%.2f", Math.log(Math.tan(Math.toRadians(90 + lat) / 2)) * 6378137);
	}

	/** An ordered record from key, value pairs; null values are left out. */
	static Map<String, String> rec(Object... kv) {
		Map<String, String> r = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] != null)
				r.put((String) kv[i], String.valueOf(kv[i + 1]));
		return r;
	}

	static Map<String, String> pick(Map<String, String> from, String... keys) {
		Map<String, String> r = new LinkedHashMap<>();
		for (String k : keys)
			if (from.get(k) != null)
				r.put(k, from.get(k));
		return r;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** {@code <dataset>} with one {@code <data>} per record; a "data" key becomes the record's own text. */
	static String dataset(List<Map<String, String>> records) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dataset>\n");
		for (Map<String, String> r : records) {
			sb.append("<data>").append(esc(r.getOrDefault("data", "")));
			r.forEach((k, v) -> {
				if (!k.equals("data"))
					sb.append('<').append(k).append('>').append(esc(v)).append("</").append(k).append('>');
			});
			sb.append("</data>\n");
		}
		return sb.append("</dataset>\n").toString();
	}

	@SafeVarargs
	static String dataset(Map<String, String>... records) {
		return dataset(Arrays.asList(records));
	}

	static String error(String code, String message) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dataset><error><code>" + esc(code) + "</code><message>"
				+ esc(message) + "</message></error></dataset>\n";
	}
}
