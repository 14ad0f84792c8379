// Stand-in for the weather SDK's CommonAPI: the update check against the stand-in server, sending
// the app's own versionCode; the answer is delivered on the main thread (see WeatherAPI).
package cn.com.weather.api;

import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONObject;

import cn.com.weather.listener.AsyncResponseHandler;

public class CommonAPI {

	/** GET /update?version=<versionCode> -> onComplete(JSONObject) */
	public static void updateVersion(Context context, final AsyncResponseHandler handler) {
		int versionCode;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			versionCode = 0;
		}
		WeatherAPI.get("/update?version=" + versionCode, handler, body -> {
			final JSONObject json = new JSONObject(body);
			return () -> handler.onComplete(json);
		});
	}
}
