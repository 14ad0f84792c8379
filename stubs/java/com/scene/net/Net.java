// Stand-in for com.scene.net.Net: a plain synchronous HTTP GET.
package com.scene.net;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class Net {

	/**
	 * Returns the body of GET url as a UTF-8 String, or null on any failure (also for an HTTP
	 * error status). params is not used: every caller passes null.
	 */
	public static Object getSync(String url, Object params) {
		try {
			return IOUtils.toString(new URL(url), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}
