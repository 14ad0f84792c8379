// Stand-in for the weather SDK's Weather bean: wraps one weather object of the stand-in server.
// It reads this JSON (one entry of the "weathers" array of GET /weather):
// {"c":{"c1":"101010100","c3":"北京"},                      city: id, name
//  "f":[{"fa":"01","fb":"02","fc":"25","fd":"16"}, ...],    forecast per day: day/night icon code, high, low
//  "t":[{"t1":"20261216"}, ...],                            date per day (yyyyMMdd)
//  "l":{"l1":"12|15","l9":"10|12","l12":"14"},              fact: temperature, visibility, feels-like
//  "k":{"k3":"35|48"}}                                      air quality index
// Each getter returns null when its key is absent.
package cn.com.weather.beans;

import org.json.JSONArray;
import org.json.JSONObject;

public class Weather {

	private final JSONObject json;

	public Weather(JSONObject json) {
		this.json = json;
	}

	public JSONObject getCityInfo() {
		return json.optJSONObject("c");
	}

	/** The callers pass 0; the whole "f" array is returned. */
	public JSONArray getWeatherForecastInfo(int index) {
		return json.optJSONArray("f");
	}

	/** The callers pass 0; the whole "t" array is returned. */
	public JSONArray getTimeInfo(int index) {
		return json.optJSONArray("t");
	}

	public JSONObject getWeatherFactInfo() {
		return json.optJSONObject("l");
	}

	public JSONObject getAirQualityInfo() {
		return json.optJSONObject("k");
	}
}
