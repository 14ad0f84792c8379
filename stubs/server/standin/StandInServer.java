// Stand-in for the servers the app talks to: the weather SDK's server (geo, weather, update and
// APK download), the rain service, the radar product lists and frame images, and the voice QA
// server. It serves from the data files in the directory it is given (world.json, radar/,
// the update file) and computes each answer from the request:
//   /geo?lng&lat -> {"status":"0","geo":{"id":<nearest city's id + "01">}}; /weather?ids=a,b ->
//   {"weathers":[...]} (see cn.com.weather.beans.Weather); /update?version -> SUCCESS with msg and
//   data.url when the stored version is newer; /rain?lng&lat -> the nearest city's time2/summary;
//   RadarManager's list paths -> {"radars":[{"time","url"}]}; /ClientServer/rest/answer?q -> the
//   XML WeatherAnswerParser reads, from today's forecast of the city named in q.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads world.json once when built, binds an HttpServer to a free loopback port and registers one
 * context per route. start then launches it and writes the resulting base URL into system
 * properties, so it has to run before app code reads those properties. Every request passes
 * through route, which parses the raw query into a map, asks the handler for a Reply, and turns a
 * null answer into 404 and any exception into 400. Handlers build answers from the shared world
 * object and base. The APK and the radar images are read from dataDir on each request.
 */
public class StandInServer {

	/** Radar list paths (RadarManager's constants), their category and setting. */
	private static final String[][] RADAR_LISTS = {
			{ "/product/list/radar_mector_r_20.html", "rain", "radar.rain.url" },
			{ "/product/list/leidian_mector20.html", "thunder", "radar.thunder.url" },
			{ "/product/list/cloud_mector20.html", "cloud", "radar.cloud.url" } };

	/** Weather names by icon code 00..07. */
	private static final String[] WEATHER_NAMES = { "晴", "多云", "阴", "阵雨", "雷阵雨", "雷阵雨伴有冰雹", "雨夹雪", "小雨" };

	/**
	 * Any exception thrown here, such as a NullPointerException from parsing a missing parameter,
	 * is sent back as a 400 by route.
	 */
	private interface Route {
		/** The answer to send, or null for 404. */
		Reply answer(HttpExchange exchange, Map<String, String> query) throws Exception;
	}

	/**
	 * The body's length becomes the Content-Length, so the bytes must be complete before the Reply
	 * is built.
	 */
	private static class Reply {
		final String type;
		final byte[] body;

		Reply(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}

		static Reply json(JSONObject json) {
			return new Reply("application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private final File dataDir;
	/**
	 * Parsed once, so edits to world.json take effect only after a new server is started.
	 */
	private final JSONObject world;
	private final HttpServer server;
	/**
	 * Built from the port the OS picked, and used as the prefix of every URL a reply hands out
	 * (download and radar frames).
	 */
	private final String base;

	private StandInServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
		try {
			world = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "world.json").toPath()), StandardCharsets.UTF_8));
		} catch (org.json.JSONException e) {
			throw new IOException("unreadable world.json", e);
		}
		// Port 0 lets the OS choose a free port, and backlog 0 takes the system default; binding
		// to loopback keeps the server off other interfaces.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		route("/geo", (exchange, query) -> geo(query));
		route("/weather", (exchange, query) -> weather(query));
		route("/update", (exchange, query) -> update(query));
		// HttpServer picks the context with the longest matching path prefix, so this one gets
		// every path under /download/ and download checks the exact name.
		route("/download/", (exchange, query) -> download(exchange.getRequestURI().getPath()));
		route("/rain", (exchange, query) -> rain(query));
		route("/product/list/", (exchange, query) -> radarList(exchange.getRequestURI().getPath()));
		route("/radar/", (exchange, query) -> radarFrame(exchange.getRequestURI().getPath()));
		route("/ClientServer/rest/answer", (exchange, query) -> answer(query));
	}

	/** Starts the server on a free 127.0.0.1 port and points every setting of the app at it. */
	public static StandInServer start(File dataDir) throws IOException {
		StandInServer s = new StandInServer(dataDir);
		// Started before the properties are set, so a URL taken from them already has a listening
		// server behind it.
		s.server.start();
		System.setProperty("weather.server", s.base);
		System.setProperty("rain.url", s.base + "/rain");
		for (String[] list : RADAR_LISTS) {
			System.setProperty(list[2], s.base + list[0]);
		}
		// The value ends in "?q=" so a caller appends the question; query decodes it, so it has to
		// arrive URL-encoded.
		System.setProperty("qa.url", s.base + "/ClientServer/rest/answer?q=");
		System.setProperty("amap.places", new File(dataDir, "places.json").getPath());
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		// A delay of 0 stops at once, without waiting for exchanges still in progress.
		server.stop(0);
	}

	private void route(String path, Route route) {
		server.createContext(path, exchange -> {
			int status = 200;
			Reply reply;
			try {
				// The raw query is split before decoding, so an encoded & or = inside a value
				// stays part of that value.
				reply = route.answer(exchange, query(exchange.getRequestURI().getRawQuery()));
				if (reply == null) {
					status = 404;
					reply = new Reply("text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
				// The reply body is the exception's toString; for example /geo without lng gives a
				// java.lang.NullPointerException body.
				status = 400;
				reply = new Reply("text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
			exchange.getResponseHeaders().set("Content-Type", reply.type);
			// A body length of 0 selects chunked encoding in HttpExchange, so an empty reply is
			// still sent as a (zero-byte) body.
			exchange.sendResponseHeaders(status, reply.body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply.body);
			// Closing the response stream completes the exchange.
			out.close();
		});
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			// A pair with no '=' or an empty key is dropped, and a repeated key keeps its last
			// value: "a=1&b&=2&a=3" gives {a=3}.
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	/** The city nearest to the query's lng/lat. */
	private JSONObject nearestCity(Map<String, String> query) throws Exception {
		double lng = Double.parseDouble(query.get("lng"));
		double lat = Double.parseDouble(query.get("lat"));
		JSONArray cities = world.getJSONArray("cities");
		JSONObject nearest = null;
		double best = Double.MAX_VALUE;
		for (int i = 0; i < cities.length(); i++) {
			JSONObject city = cities.getJSONObject(i);
			double dLat = city.getDouble("lat") - lat;
			// The longitude difference is scaled by the cosine of the query's latitude, a flat
			// approximation compared as squared degrees without a square root. At lat 60, a city
			// 1° east scores 0.25 and one 0.6° north 0.36, so the eastern one wins. An empty city
			// list gives null, which makes geo and rain fail with 400.
			double dLng = (city.getDouble("lng") - lng) * Math.cos(Math.toRadians(lat));
			double d = dLat * dLat + dLng * dLng;
			if (d < best) {
				best = d;
				nearest = city;
			}
		}
		return nearest;
	}

	private Reply geo(Map<String, String> query) throws Exception {
		JSONObject city = nearestCity(query);
		// The reply also carries the city's name.
		JSONObject geo = new JSONObject().put("id", city.getString("id") + "01").put("name", city.getString("name"));
		return Reply.json(new JSONObject().put("status", "0").put("geo", geo));
	}

	private Reply weather(Map<String, String> query) throws Exception {
		JSONArray weathers = new JSONArray();
		JSONArray cities = world.getJSONArray("cities");
		// Results follow the order of the requested ids; an unknown id adds nothing, and a
		// repeated one adds its weather again.
		for (String id : query.get("ids").split(",")) {
			for (int i = 0; i < cities.length(); i++) {
				if (cities.getJSONObject(i).getString("id").equals(id)) {
					weathers.put(cities.getJSONObject(i).getJSONObject("weather"));
				}
			}
		}
		return Reply.json(new JSONObject().put("weathers", weathers));
	}

	private Reply update(Map<String, String> query) throws Exception {
		JSONObject update = world.getJSONObject("update");
		// Stored 5 against client 5 gives LATEST, against client 4 SUCCESS; a non-numeric version
		// throws and becomes 400.
		if (update.getInt("version") <= Integer.parseInt(query.get("version"))) {
			return Reply.json(new JSONObject().put("status", "LATEST"));
		}
		JSONObject data = new JSONObject().put("url", base + "/download/" + update.getString("file"));
		return Reply.json(new JSONObject().put("status", "SUCCESS").put("msg", update.getString("msg")).put("data", data));
	}

	private Reply download(String path) throws Exception {
		String file = world.getJSONObject("update").getString("file");
		// Any other name under /download/ gives 404, so only the configured file is served.
		if (!path.equals("/download/" + file)) {
			return null;
		}
		return new Reply("application/vnd.android.package-archive", Files.readAllBytes(new File(dataDir, file).toPath()));
	}

	private Reply rain(Map<String, String> query) throws Exception {
		JSONObject city = nearestCity(query);
		return Reply.json(new JSONObject().put("time2", city.getLong("time2")).put("summary", city.getString("summary")));
	}

	private Reply radarList(String path) throws Exception {
		for (String[] list : RADAR_LISTS) {
			if (list[0].equals(path)) {
				// The category in the table row is the key into world.json's radar object, and the
				// same key appears in each frame URL.
				JSONArray frames = world.getJSONObject("radar").getJSONArray(list[1]);
				JSONArray radars = new JSONArray();
				for (int i = 0; i < frames.length(); i++) {
					JSONObject frame = frames.getJSONObject(i);
					radars.put(new JSONObject().put("time", frame.getString("time"))
							.put("url", base + "/radar/" + list[1] + "/" + frame.getString("file")));
				}
				return Reply.json(new JSONObject().put("radars", radars));
			}
		}
		return null;
	}

	/** /radar/<category>/<file>, only frames listed in world.json. */
	private Reply radarFrame(String path) throws Exception {
		// "/radar/rain/a.png" splits into "", "radar", "rain", "a.png". "/radar/rain/" loses its
		// trailing empty part and gives three, and deeper paths give more; both get 404.
		String[] parts = path.split("/");
		JSONObject radar = world.getJSONObject("radar");
		if (parts.length != 4 || !radar.has(parts[2])) {
			return null;
		}
		JSONArray frames = radar.getJSONArray(parts[2]);
		for (int i = 0; i < frames.length(); i++) {
			// The file is read from disk only after its name has matched a frame listed for that
			// category.
			if (frames.getJSONObject(i).getString("file").equals(parts[3])) {
				return new Reply("image/png", Files.readAllBytes(new File(dataDir, "radar/" + parts[2] + "/" + parts[3]).toPath()));
			}
		}
		return null;
	}

	/** Voice QA: today's forecast of the known city named in q, as the XML WeatherAnswerParser reads. */
	private Reply answer(Map<String, String> query) throws Exception {
		String q = query.get("q");
		JSONArray cities = world.getJSONArray("cities");
		String xml = "<answer><status>FAILURE</status></answer>";
		// A missing q leaves the FAILURE reply. Otherwise the first city in world.json order whose
		// name occurs anywhere in q is answered.
		for (int i = 0; q != null && i < cities.length(); i++) {
			JSONObject city = cities.getJSONObject(i);
			String name = city.getString("name");
			if (q.contains(name)) {
				// The first entry of f is read as today; fa and fb are numbered codes, so "03"
				// becomes index 3, and a code above 07 throws and becomes 400.
				JSONObject today = city.getJSONObject("weather").getJSONArray("f").getJSONObject(0);
				String day = WEATHER_NAMES[Integer.parseInt(today.getString("fa"))];
				String night = WEATHER_NAMES[Integer.parseInt(today.getString("fb"))];
				// When the day and night names are equal, only one is shown; otherwise the two are
				// joined by 转. fc follows the high label and fd follows the low label.
				String result = name + "今天" + (day.equals(night) ? day : day + "转" + night)
						+ "，最高" + today.getString("fc") + "℃，最低" + today.getString("fd") + "℃";
				xml = "<answer><status>SUCCESS</status><topic>weather</topic><location>" + name
						+ "</location><result>" + result + "</result></answer>";
				break;
			}
		}
		return new Reply("text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}
}
