/*
 * Tests the radar map: MapActivity opened from the rain page, frames played, paused, dragged to
 * and switched between rain and cloud, and cached PNGs removed on destroy. It also covers
 * RadarManager's signed frame URLs, progress and result callbacks, per-category reuse and listener
 * replacement, plus RadarParser on empty and malformed lists. A TextWatcher on the time label
 * records each shown frame into shown as "time progress/max colour". The colour is the top-left
 * pixel of the first ground overlay, so frames are told apart by their image and not only by their
 * label.
 */
package com.hf.rain;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.hf.rain.activity.MapActivity;
import com.hf.rain.activity.RainActivity;
import com.hf.rain.data.Radar;
import com.hf.rain.manager.RadarManager;
import com.hf.rain.manager.RadarManager.Classify;
import com.hf.rain.parser.RadarParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.AppHost;

public class RadarMapTest extends WorldTest {

	/**
	 * The two rain frames: time, seek position as progress/max, and overlay pixel as hex ARGB.
	 */
	static final String RAIN0 = "12:00 0/1 ff00c800", RAIN1 = "12:06 1/1 ff0078ff";

	/** Every frame MapActivity shows: time label, seek bar, overlay colour. */
	final List<String> shown = new CopyOnWriteArrayList<>();

	/** Callbacks a RadarListener gets: "progress name value" or "result state size bundle". */
	class Calls extends CopyOnWriteArrayList<String> implements RadarManager.RadarListener {
		/**
		 * The frame list from the most recent onResult; it stays null until a result arrives.
		 */
		List<Radar> radars;

		public void onResult(int state, List<Radar> datas, Bundle bundle) {
			radars = datas;
			add("result " + state + " " + datas.size() + " " + bundle);
		}

		public void onProgress(String name, int progress) {
			add("progress " + name + " " + progress);
		}
	}

	ActivityController<MapActivity> open(Intent intent) {
		// The watcher is attached after setup, so a frame shown during setup may never be
		// recorded.
		ActivityController<MapActivity> c = Robolectric.buildActivity(MapActivity.class, intent).setup();
		SeekBar bar = c.get().findViewById(R.id.map_progress);
		AMap map = ((MapView) c.get().findViewById(R.id.mapview)).getMap();
		((TextView) c.get().findViewById(R.id.map_time)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int n) {}
			public void onTextChanged(CharSequence s, int a, int b, int n) {}
			public void afterTextChanged(Editable s) {
				// getPixel(0, 0) of the first overlay's bitmap identifies which frame image is on
				// the map.
				shown.add(s + " " + bar.getProgress() + "/" + bar.getMax() + " "
						+ Integer.toHexString(map.getGroundOverlays().get(0).getImage().getBitmap().getPixel(0, 0)));
			}
		});
		return c;
	}

	@Test
	public void addressOpensMapPlayingServerFrames() {
		RainActivity app = startApp(31.2304, 121.4737);
		app.findViewById(R.id.address_layout).performClick();
		ActivityController<MapActivity> c = open(shadowOf(app).getNextStartedActivity());
		AMap map = ((MapView) c.get().findViewById(R.id.mapview)).getMap();
		// The camera centres on the coordinates the app started with, and exactly one marker is
		// placed.
		assertEquals(new LatLng(31.2304, 121.4737), map.getCameraPosition().target);
		assertEquals(1, map.getMapScreenMarkers().size());
		AppHost.settle(10, () -> shown.size() >= 3);
		// frames alternate in list order (the first may already be shown during setup)
		assertTrue(shown.toString(), Collections.indexOfSubList(Arrays.asList(RAIN0, RAIN1, RAIN0, RAIN1), shown.subList(0, 3)) >= 0);
		c.destroy();
	}

	@Test
	public void pauseSeekResumeThenDestroyDeletesFrames() {
		ActivityController<MapActivity> c = open(new Intent());
		MapActivity m = c.get();
		SeekBar bar = m.findViewById(R.id.map_progress);
		AppHost.settle(10, () -> shown.size() > 0);
		// The first click on play_btn pauses playback.
		m.findViewById(R.id.play_btn).performClick();
		AppHost.settle(0.3, null);
		// With two frames at positions 0 and 1, q is the one not currently shown.
		int q = 1 - bar.getProgress();
		for (int i = 0; i < 2; i++) { // a frame dragged to, twice, is shown at once each time
			// Simulates a drag: start tracking, move the bar, stop tracking.
			m.onStartTrackingTouch(bar);
			bar.setProgress(q);
			m.onStopTrackingTouch(bar);
			// Runs queued main-thread work so the dragged-to frame is recorded immediately.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(q == 0 ? RAIN0 : RAIN1, shown.get(shown.size() - 1));
		}
		int n = shown.size();
		AppHost.settle(0.6, null);
		// While paused, 0.6 seconds pass without any new frame.
		assertEquals(n, shown.size());
		m.findViewById(R.id.play_btn).performClick();
		assertTrue(AppHost.settle(2, () -> shown.size() > n + 1));
		// After resuming, frames alternate starting from the one after q.
		assertEquals(Arrays.asList(q == 0 ? RAIN1 : RAIN0, q == 0 ? RAIN0 : RAIN1), shown.subList(n, n + 2));
		assertTrue(Arrays.toString(m.getCacheDir().list()).contains(".png"));
		c.destroy();
		// Frames are cached as PNG files in the cache directory, and destroy deletes them.
		assertFalse(Arrays.toString(m.getCacheDir().list()).contains(".png"));
	}

	@Test
	public void cloudThenRainFromMemoryIndexOnlyForRain() {
		ActivityController<MapActivity> c = open(new Intent());
		MapActivity m = c.get();
		AppHost.settle(10, () -> shown.size() > 0);
		m.findViewById(R.id.cloud_btn).performClick();
		// Cloud frames show the ffdcdcdc overlay colour.
		assertTrue(AppHost.settle(10, () -> shown.get(shown.size() - 1).endsWith("ffdcdcdc")));
		assertEquals(View.GONE, m.findViewById(R.id.index).getVisibility());
		// The loading dialog reports 100% and the cloud button takes its highlighted drawable.
		assertEquals("已加载100%", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());
		assertEquals(R.drawable.cloud_hl, shadowOf(m.findViewById(R.id.cloud_btn).getBackground()).getCreatedFromResId());
		m.findViewById(R.id.rain_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, m.findViewById(R.id.index).getVisibility());
		// Switching back to rain shows RAIN0 within a second, using frames loaded earlier.
		assertTrue(AppHost.settle(1, () -> shown.get(shown.size() - 1).equals(RAIN0)));
		c.destroy();
	}

	@Test
	public void frameUrlProgressAndFailedDownload() throws Exception {
		// Points at the test server; the second frame's URL gets an extra "x" so its download
		// fails.
		String frame = "http://127.0.0.1:" + server.port() + "/radar/rain/01.png";
		String list = "{\"radars\":[{\"time\":\"a\",\"url\":\"" + frame + "\"},{\"time\":\"b\",\"url\":\"" + frame + "x\"}]}";
		HttpServer lists = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		lists.createContext("/", x -> {
			x.sendResponseHeaders(200, list.length());
			x.getResponseBody().write(list.getBytes());
			x.close();
		});
		lists.start();
		// radar.cloud.url is redirected to the local list server for the CLOUD load below.
		System.setProperty("radar.cloud.url", "http://127.0.0.1:" + lists.getAddress().getPort() + "/");
		SimpleDateFormat minute = new SimpleDateFormat("yyyyMMddHHmm");
		// Minutes taken before and after the load bound the date parameter the manager stamps on
		// the URL.
		String before = minute.format(new Date());
		Calls calls = new Calls();
		// The query below shows latitude 30.5, longitude 120.25, latitude span 2, longitude span 3
		// and width 100.
		new RadarManager(RuntimeEnvironment.getApplication()).loadImagesAsyn(Classify.CLOUD, 7, 30.5, 120.25, 2, 3, 100, calls);
		AppHost.settle(10, () -> calls.radars != null);
		lists.stop(0);
		// Takes the date parameter out of the first progress call's URL.
		String date = calls.get(0).replaceAll(".*date=(\\d+).*", "$1");
		assertTrue(date, date.compareTo(before) >= 0 && date.compareTo(minute.format(new Date())) <= 0);
		String q = frame + "?loncenter=120.25&latcenter=30.5&lonspan=3.0&latspan=2.0&width=100&proj=webmector&date="
				+ date + "&appid=";
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec("YOUR_SIGN_KEY".getBytes(), "HmacSHA1"));
		// key is the URL-encoded Base64 of HMAC-SHA1, keyed with the sign key, over the query
		// followed by the app id.
		String key = URLEncoder.encode(Base64.getEncoder().encodeToString(mac.doFinal((q + "YOUR_APP_ID").getBytes())), "UTF-8");
		assertTrue(calls.toString(), calls.toString().contains("progress " + q + "YOUR_A&key=" + key + " "));
		// Two frames give progress 50 and then 100, followed by one result with state 1, two
		// radars and a Bundle.
		assertEquals(3, calls.size());
		assertTrue(calls.get(0).endsWith(" 50") && calls.get(1).endsWith(" 100"));
		assertTrue(calls.get(2).startsWith("result 1 2 Bundle"));
		assertTrue(new File(calls.radars.get(0).path).isFile());
		// A frame whose download failed keeps a null path but stays in the list.
		assertNull(calls.radars.get(1).path);
	}

	@Test
	public void categoryLoadedOnceAndCancelledListenerSilent() {
		RadarManager manager = new RadarManager(RuntimeEnvironment.getApplication());
		Calls cancelled = new Calls(), thunder = new Calls(), again = new Calls();
		manager.loadImagesAsyn(Classify.RAIN, 4, 33.2, 105, 42, 64, 300, cancelled);
		// Starting a load for another category replaces the earlier listener, so the cancelled one
		// never hears anything.
		manager.loadImagesAsyn(Classify.THUMDER, 4, 33.2, 105, 42, 64, 300, thunder);
		AppHost.settle(10, () -> thunder.radars != null);
		AppHost.settle(0.5, null);
		assertEquals(Collections.emptyList(), cancelled);
		manager.loadImagesAsyn(Classify.THUMDER, 4, 33.2, 105, 42, 64, 300, again);
		// An already loaded category is answered synchronously from memory, with a null bundle and
		// the same list instance.
		assertEquals(Arrays.asList("result 1 2 null"), again);
		assertSame(thunder.radars, again.radars);
	}

	@Test
	public void noFrameListClosesTheDialog() {
		// An extra "x" on the rain list URL leaves no frame list; the loading dialog must still
		// close.
		System.setProperty("radar.rain.url", System.getProperty("radar.rain.url") + "x");
		ActivityController<MapActivity> c = open(new Intent());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(AppHost.settle(10, () -> !dialog.isShowing()));
		c.destroy();
	}

	@Test
	public void parserEmptyOrMalformedList() {
		assertEquals(Collections.emptyList(), RadarParser.parseRadar("{\"radars\":[]}"));
		// An empty array yields an empty list, while text that is not JSON yields null.
		assertNull(RadarParser.parseRadar("<html>not found</html>"));
	}
}
