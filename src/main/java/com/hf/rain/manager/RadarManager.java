/*
 * Downloads the image frames of each Classify for a map area and caches both the frame lists and
 * the image files. loadImagesAsyn returns a completed classify's cached list at once; otherwise it
 * starts a LoadThread. The LoadThread fetches and parses the frame list when none is cached, then
 * builds a signed URL per frame and downloads each frame on its own thread into the cache
 * directory. Each finished download decrements a shared count under the thread's lock and reports
 * progress, and at zero it reports the result and marks the classify as succeeded.
 */
package com.hf.rain.manager;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.hf.rain.data.Radar;
import com.hf.rain.parser.RadarParser;
import com.hf.rain.utils.DateUtil;
import com.hf.rain.utils.LogUtil;
import com.scene.net.Net;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;

/**
 * Loads and caches radar image frames.
 */
public class RadarManager {

	/**
	 * onProgress receives a 0 to 100 percentage after each frame, and onResult is called once
	 * after all frames or when the frame list is missing.
	 */
	public interface RadarListener {

		/**
		 * @param state
		 *            RESULT_SUCCESSED or RESULT_FAILED
		 */
		public void onResult(int state, List<Radar> datas, Bundle bundle);

		public void onProgress(String name, int progress);

		public static final int RESULT_SUCCESSED = 1;
		public static final int RESULT_FAILED = 2;

	}

	public static enum Classify {
		RAIN, THUMDER, CLOUD;
	}

	/**
	 * Written from background download threads and read on the caller's thread, so both
	 * collections are synchronized; a list may sit in mRadars before all its frames have finished.
	 */
	private Map<Classify, List<Radar>> mRadars = Collections.synchronizedMap(new HashMap<Classify, List<Radar>>());
	private List<Classify> mSuccesseds = Collections.synchronizedList(new ArrayList<Classify>());

	private Context mContext;
	private LoadThread mLoadThread;

	private static final String RADAR_THUMDER_URL = "http://scapi.weather.com.cn/product/list/leidian_mector20.html";
	private static final String RADAR_RAIN_URL = "http://scapi.weather.com.cn/product/list/radar_mector_r_20.html";
	private static final String RADAR_CLOUD_URL = "http://scapi.weather.com.cn/product/list/cloud_mector20.html";

	private static final String APP_ID = "YOUR_APP_ID";
	private static final String SIGN_KEY = "YOUR_SIGN_KEY";

	/**
	 * A system property of the given name overrides the built-in list URL for each classify.
	 */
	private String getUrl(Classify classify) {
		String url = null;
		switch (classify) {
		case RAIN:
			url = System.getProperty("radar.rain.url", RADAR_RAIN_URL);
			break;
		case THUMDER:
			url = System.getProperty("radar.thunder.url", RADAR_THUMDER_URL);
			break;
		case CLOUD:
			url = System.getProperty("radar.cloud.url", RADAR_CLOUD_URL);
			break;
		default:
			break;
		}
		return url;
	}

	public RadarManager(Context context) {
		// Keeping only the application context avoids holding on to a shorter-lived caller
		// context.
		this.mContext = context.getApplicationContext();
	}

	/**
	 * Clears the cached data and deletes the downloaded images.
	 */
	public void onDestory() {
		mRadars.clear();
		mSuccesseds.clear();
		File dir = getDir();
		if (dir != null && dir.exists()) {
			File[] files = dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(final File file, final String name) {
					return name.endsWith(".png");
				}
			});
			for (File file : files) {
				file.delete();
			}
		}
	}

	private File getDir() {
		return mContext.getCacheDir();
	}

	public void loadImagesAsyn(Classify classify, int level, double lat,
			double lon, double lat_span, double lon_span, int width,
			RadarListener radarListener) {
		// Both checks are needed because mRadars is filled before downloads finish, while
		// mSuccesseds is only updated after the last frame; the cached hit passes a null bundle.
		if (mSuccesseds.contains(classify) && mRadars.containsKey(classify)) {
			if (radarListener != null)
				radarListener.onResult(RadarListener.RESULT_SUCCESSED, mRadars.get(classify), null);
		} else {
			if (mLoadThread != null) {
				// The old thread keeps running but, with its listener detached, reports nothing
				// and never marks its classify as succeeded.
				mLoadThread.cancel();
				mLoadThread = null;
			}
			mLoadThread = new LoadThread(classify, level, lat, lon, lat_span,
					lon_span, width, radarListener);
			mLoadThread.start();
		}
	}

	private class LoadThread extends Thread {
		private Classify classify;
		private int level;
		private double lat;
		private double lng;
		private double latspan;
		private double lngspan;
		private int width;
		private RadarListener listener;
		/**
		 * Number of frame downloads still outstanding for this load.
		 */
		private int count;

		public LoadThread(Classify classify, int level, double lat, double lng,
				double latspan, double lngspan, int width,
				RadarListener listener) {
			this.classify = classify;
			this.level = level;
			this.lat = lat;
			this.lng = lng;
			this.latspan = latspan;
			this.lngspan = lngspan;
			this.width = width;
			this.listener = listener;
		}

		@Override
		public void run() {
			super.run();

			List<Radar> radarsTemp = mRadars.get(classify);
			final Bundle bundle = new Bundle();
			bundle.putDouble("lat", lat);
			bundle.putDouble("lng", lng);
			bundle.putDouble("lat_span", latspan);
			bundle.putDouble("lng_span", lngspan);
			bundle.putString("name", String.valueOf(classify));

			// A cached non-empty list is reused, so a repeated load only downloads the images
			// again.
			if (radarsTemp == null || radarsTemp.isEmpty()) {
				String content = (String) Net
						.getSync(getUrl(classify), null);
				radarsTemp = RadarParser.parseRadar(content);
				mRadars.put(classify, radarsTemp);
			}

			if (radarsTemp != null && !radarsTemp.isEmpty()) {
				// One timestamp is shared by every frame URL and signature in this load.
				String date = DateUtil.getDate(Calendar.getInstance(),
						"yyyyMMddHHmm");
				final List<Radar> radars = radarsTemp;
				final int length = radars.size();
				// Set before any download thread starts, so finished cannot reach zero early.
				this.count = length;
				for (int i = 0; i < length; i++) {
					Radar bean = radars.get(i);
					final String url = getRadarUrl(bean.getUrl(), lat, lng,
							latspan, lngspan, width, date);
					loadImage(i, url, date, radars, bundle, listener,
							String.valueOf(classify));
				}
			} else if (listener != null) {
				// No list, or an empty one, is reported as a failed load.
				listener.onResult(RadarListener.RESULT_FAILED, radarsTemp, bundle);
			}

		}

		/**
		 * Synchronized on this LoadThread so concurrent download threads decrement count one at a
		 * time.
		 */
		private synchronized void finished(String name, List<Radar> radars,
				Bundle bundle) {
			final int length = radars.size();
			count--;
			LogUtil.log("count = " + count);
			// With 4 frames, the first finish leaves count 3 and reports (4 - 3) / 4 * 100 = 25,
			// and the last reports 100.
			final int value = (int) (((1.0 * length - count) / length) * 100);
			if (listener != null) {
				listener.onProgress(name, value);
				if (count <= 0) {
					listener.onResult(radars == null ? RadarListener.RESULT_FAILED
							: RadarListener.RESULT_SUCCESSED, radars, bundle);
					mSuccesseds.add(classify);
				}
			}
		}

		private void loadImage(final int index, final String url,
				final String date, final List<Radar> radars,
				final Bundle bundle, final RadarListener listener,
				final String name) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					LogUtil.log(url);
					String path = decodeFromUrl(url, name + index);
					if (!TextUtils.isEmpty(path)) {
						LogUtil.log("path = " + path);
						Log.e("path = ", path);
						// Writes into the shared Radar object, and a failed download keeps the
						// previous path but still counts toward finishing.
						radars.get(index).path = path;
					}
					// The frame URL is what onProgress receives as its name.
					finished(url, radars, bundle);
				}
			}).start();
		}

		private String getName(String url) {
			String name = "";
			if (url.contains("?")) {
				String[] split = url.split("\\?");
				name = split[0];
				name = name.substring(name.lastIndexOf('\\'));
			} else {
				name = url.substring(url.lastIndexOf('\\'));
			}
			return name;
		}

		private String decodeFromUrl(String url, String name) {
			try {
				URL imageUrl = new URL(url);
				URLConnection ucon = imageUrl.openConnection();
				// A connection attempt gives up after 2 seconds.
				ucon.setConnectTimeout(2 * 1000);
				ucon.connect();
				// Files are named after the classify and frame index plus the current time in
				// milliseconds and written to the cache directory, where onDestory looks for .png files.
				String fileName = name + System.currentTimeMillis() + ".png";
				File file = FileUtils.getFile(getDir(), fileName);
				BufferedOutputStream outputStream = new BufferedOutputStream(
						new FileOutputStream(file));
				InputStream inputStream = ucon.getInputStream();
				byte[] bytes = new byte[8192];
				int len = 0;
				while ((len = inputStream.read(bytes)) != -1) {
					outputStream.write(bytes, 0, len);
				}
				outputStream.flush();
				outputStream.close();
				inputStream.close();
				System.gc();
				return file.getAbsolutePath();
			} catch (Exception e) {
				// Any error is logged and ends in null, which loadImage treats as a frame without
				// a new path.
				Log.e("SceneException", e.getMessage(), e);
			}

			return null;
		}

		void cancel() {
			// Only detaches the listener, and the thread and its downloads keep running.
			this.listener = null;
		}
	}

	private String getRadarUrl(String url, double lat, double lon,
			double lat_span, double lon_span, int width, String date) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(url);
		buffer.append("?");
		buffer.append("loncenter=").append(lon);
		buffer.append("&");
		buffer.append("latcenter=").append(lat);
		buffer.append("&");

		buffer.append("lonspan=").append(lon_span);
		buffer.append("&");
		buffer.append("latspan=").append(lat_span);
		buffer.append("&");
		buffer.append("width=").append(width);
		buffer.append("&");
		buffer.append("proj=").append("webmector");
		buffer.append("&");
		buffer.append("date=").append(date);
		buffer.append("&");
		buffer.append("appid=").append(APP_ID);

		// The signature covers the whole query built so far, including the full app id, so it must
		// be computed before that parameter is replaced.
		String signature = getKey(SIGN_KEY, buffer.toString());

		// the request carries only a shortened app id instead of the full one used for signing
		buffer.delete(buffer.lastIndexOf("&"), buffer.length());
		buffer.append("&");
		buffer.append("appid=").append(
				APP_ID.subSequence(0, 6));

		buffer.append("&");
		// HmacSHA1 yields 20 bytes, or 28 Base64 characters, and Base64.DEFAULT ends the output
		// with a newline that URL-encodes to "%0A"; dropping the last 3 characters removes exactly
		// that.
		buffer.append("key=")
				.append(signature.subSequence(0, signature.length() - 3));
		String result = buffer.toString();
		return result;
	}

	/**
	 * Signs the source with HmacSHA1 and returns the URL-encoded Base64 result.
	 */
	private String getKey(String key, String src) {
		String hash = null;
		try {
			byte[] keyBytes = key.getBytes("UTF-8");
			SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);
			byte[] rawHmac = mac.doFinal(src.getBytes("UTF-8"));
			// Padding and other reserved Base64 characters are percent-encoded by the next step,
			// so the result can go straight into a query.
			hash = Base64.encodeToString(rawHmac, Base64.DEFAULT);
			hash = URLEncoder.encode(hash, "UTF-8");
		} catch (Exception e) {
			// On any failure the method returns null.
			Log.e("SceneException", e.getMessage(), e);
		}
		return hash;
	}

}
