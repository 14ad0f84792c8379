package com.hf.rain.manager;

/**
 * Address of the rain service, which answers a place with "time2" and "summary".
 */
public class RainManager {

	/**
	 * The service address comes from the system property rain.url, read on every call.
	 */
	public static String getSecretUrl(double lng, double lat) {
		String url = System.getProperty("rain.url", "http://127.0.0.1:8080/rain");
		return new StringBuilder().append(url).append("?lng=").append(lng).append("&lat=").append(lat).toString();
	}

}
