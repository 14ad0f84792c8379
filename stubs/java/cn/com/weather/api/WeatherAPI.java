// Stand-in for the weather SDK's WeatherAPI: a plain HTTP client to the stand-in server at the
// system property weather.server (default http://127.0.0.1:8080). Each request runs on its own
// thread; the answer, or onError(throwable, body or null), is delivered on the main thread.
package cn.com.weather.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import cn.com.weather.beans.Weather;
import cn.com.weather.listener.AsyncResponseHandler;

public class WeatherAPI {

	/** GET /geo?lng=..&lat=.. -> onComplete(JSONObject) */
	public static void getGeo(Context context, String lng, String lat, final AsyncResponseHandler handler) {
		get("/geo?lng=" + encode(lng) + "&lat=" + encode(lat), handler, body -> {
			final JSONObject json = new JSONObject(body);
			return () -> handler.onComplete(json);
		});
	}

	/** GET /weather?ids=<cityId>&lang=.. -> onComplete(Weather) of the first weather */
	public static void getWeather2(Context context, String cityId, String lang, final AsyncResponseHandler handler) {
		get("/weather?ids=" + encode(cityId) + "&lang=" + encode(lang), handler, body -> {
			final Weather weather = new Weather(new JSONObject(body).getJSONArray("weathers").getJSONObject(0));
			return () -> handler.onComplete(weather);
		});
	}

	/** GET /weather?ids=id1,id2,..&lang=.. -> onComplete(List<Weather>) */
	public static void getWeathers(Context context, List<String> ids, String lang, final AsyncResponseHandler handler) {
		get("/weather?ids=" + encode(String.join(",", ids)) + "&lang=" + encode(lang), handler, body -> {
			JSONArray array = new JSONObject(body).getJSONArray("weathers");
			final List<Weather> weathers = new ArrayList<Weather>();
			for (int i = 0; i < array.length(); i++) {
				weathers.add(new Weather(array.getJSONObject(i)));
			}
			return () -> handler.onComplete(weathers);
		});
	}

	/** Turns the answer body into the callback to run on the main thread. */
	interface Answer {
		Runnable read(String body) throws Exception;
	}

	static void get(final String pathAndQuery, final AsyncResponseHandler handler, final Answer answer) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			String body = null;
			try {
				body = fetch(System.getProperty("weather.server", "http://127.0.0.1:8080") + pathAndQuery);
				main.post(answer.read(body));
			} catch (final Exception e) {
				final String content = body;
				main.post(() -> handler.onError(e, content));
			}
		}).start();
	}

	/** The body of GET url; an HTTP error status throws. */
	private static String fetch(String url) throws IOException {
		return IOUtils.toString(new URL(url), StandardCharsets.UTF_8);
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
