// Stand-in for the weather SDK's AsyncResponseHandler: callers override the answer they expect
// and call super, so every callback exists with an empty body. Called on the main thread.
package cn.com.weather.listener;

import java.util.List;

import org.json.JSONObject;

import cn.com.weather.beans.Weather;

public class AsyncResponseHandler {

	public void onComplete(JSONObject content) {
	}

	public void onComplete(Weather content) {
	}

	public void onComplete(List<Weather> content) {
	}

	public void onError(Throwable error, String content) {
	}
}
