/*
 * Drives the route-weather screen under Robolectric, reached from the rain screen through the map.
 * It picks start and end points through the search tips and checks the planned route list, the
 * weather markers drawn along a chosen route, and the toast when the weather server answers
 * nothing. It also checks cancelling a pick and swapping the points, including a swap made before
 * the first location fix. The analyse helper calls RouteManager.analysis directly against a local
 * HttpServer that logs each geo lookup in geoLats and each weather batch in batches; sampled and
 * the assertions then read those lists.
 */
package com.hf.rain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;
import com.hf.rain.activity.MapActivity;
import com.hf.rain.activity.RouteWeatherActivity;
import com.hf.rain.data.Point;
import com.hf.rain.data.Route;
import com.hf.rain.data.RouteItem;
import com.hf.rain.manager.RouteManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;

public class RouteWeatherTest extends WorldTest {

	/**
	 * The intent is popped from the started-activity queue of from, so a second call on the same
	 * activity reads the next started intent, not the same one again.
	 */
	private static Activity next(Activity from, Class<? extends Activity> cls) {
		return Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	/** RainActivity at lat, lng -> address -> MapActivity -> travel button. */
	private RouteWeatherActivity open(double lat, double lng) {
		// startApp has already waited for page 0, so the address layout is on screen when it is
		// clicked.
		Activity rain = startApp(lat, lng);
		rain.findViewById(R.id.address_layout).performClick();
		Activity map = next(rain, MapActivity.class);
		map.findViewById(R.id.travel_button).performClick();
		return (RouteWeatherActivity) next(map, RouteWeatherActivity.class);
	}

	/**
	 * Runs the tasks due now on the main looper without moving the clock, so delayed posts stay
	 * pending.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the field, types name in the action bar, taps the first tip, then the first POI. */
	private static void choose(RouteWeatherActivity a, int field, String name) {
		a.findViewById(field).performClick();
		idle();
		((EditText) a.getActionBar().getCustomView().findViewById(R.id.map_route_edittext)).setText(name);
		// Both taps hit the same ListView: the first picks from the tips, and the second from the
		// POI list that replaces them; each idle lets the list fill before it is tapped.
		for (int i = 0; i < 2; i++) {
			idle();
			((ListView) a.findViewById(R.id.map_edit_result_listview)).performItemClick(null, 0, 0);
		}
		// Waits up to 5 s for the fragment back stack to empty, that is for the search to close; a
		// timeout is not reported here.
		AppHost.settle(5, () -> a.getSupportFragmentManager().getBackStackEntryCount() == 0);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void routeFromTheMapShowsTheWeatherOfTheCitiesAlongIt() {
		RouteWeatherActivity a = open(31.2304, 121.4737);
		choose(a, R.id.map_start_layout, "天安门");
		choose(a, R.id.map_end_layout, "西湖");
		// Neither settle result is asserted, so a timeout shows up as a failure in the
		// assertEquals that follows.
		AppHost.settle(5, () -> shadowOf(a).getOptionsMenu().findItem(R.id.menu_route_search).isVisible());
		ListView routes = a.findViewById(R.id.map_search_result_listview);
		AppHost.settle(5, () -> routes.getCount() == 1);
		// One row: the two names joined by "--", then the duration and the distance on a second
		// line.
		assertEquals("天安门--西湖\n14小时 4分钟 | 1125.6292公里\n", AppHost.texts(routes));
		AMap map = ((MapView) a.findViewById(R.id.mapview)).getMap();
		String first = null;
		// The same route is tapped twice: pass 0 records the marker text in first, and pass 1 must
		// show the same text and still a single polyline.
		for (int pass = 0; pass < 2; pass++) {
			routes.performItemClick(null, 0, 0);
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals(a.getString(R.string.loading) + "\n", AppHost.texts(dialog.getWindow().getDecorView()));
			// The loading dialog stays up until the weather along the route is in; up to 20 s is
			// allowed.
			assertTrue(AppHost.settle(20, () -> !dialog.isShowing()));
			// Only markers with a snippet are read as weather markers; distinct drops a marker
			// that repeats the same title and snippet.
			String shown = map.getMapScreenMarkers().stream().filter(m -> m.getSnippet() != null)
					.map(m -> m.getTitle() + " " + m.getSnippet()).distinct().collect(Collectors.joining(","));
			// a second pick shows that route again, not on top of the first
			assertEquals(first == null ? shown : first, shown);
			first = shown;
			assertEquals(1, map.getPolylines().size());
		}
		assertEquals("东城区建国门街道 1℃/-8℃,历下区龙洞街道 7℃/-1℃,玄武区玄武门街道 9℃/2℃,西湖区北山街道 10℃/4℃", first);

		// nothing comes back from the weather server
		System.setProperty("weather.server", System.getProperty("weather.server") + "/none");
		routes.performItemClick(null, 0, 0);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(AppHost.settle(20, () -> !dialog.isShowing()));
		assertEquals(a.getString(R.string.no_data_finded), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void swapCancelAndRouteText() {
		RouteWeatherActivity a = open(31.2304, 121.4737);
		// The two colours tell the device's own location label from a typed place, which is what
		// the swap assertions check.
		int location = a.getResources().getColor(R.color.route_search_location);
		int input = a.getResources().getColor(R.color.route_search_input);
		assertEquals("我的位置", text(a, R.id.map_start_textview));
		assertEquals("", text(a, R.id.map_end_textview));
		// cancel leaves the point as it was
		a.findViewById(R.id.map_start_layout).performClick();
		idle();
		a.getActionBar().getCustomView().findViewById(R.id.map_route_edit_cancle_view).performClick();
		idle();
		assertEquals("我的位置", text(a, R.id.map_start_textview));

		choose(a, R.id.map_end_layout, "西湖");
		ListView routes = a.findViewById(R.id.map_search_result_listview);
		AppHost.settle(5, () -> routes.getCount() == 1);
		// The swap re-plans the route, and the settle waits until the list text starts with the
		// reversed pair.
		a.findViewById(R.id.route_swap_button).performClick();
		AppHost.settle(5, () -> AppHost.texts(routes).startsWith("西湖--我的位置"));
		assertEquals("西湖", text(a, R.id.map_start_textview));
		assertEquals(input, ((TextView) a.findViewById(R.id.map_start_textview)).getCurrentTextColor());
		assertEquals("我的位置", text(a, R.id.map_end_textview));
		assertEquals(location, ((TextView) a.findViewById(R.id.map_end_textview)).getCurrentTextColor());
		// planned again from 西湖 to the device's place
		LatLonPoint from = ((DrivePath) routes.getItemAtPosition(0)).getSteps().get(0).getPolyline().get(0);
		assertEquals(30.2592, from.getLatitude(), 1e-9);
	}

	/** Swapped before the first fix: the fix fills in the end, where the location now stands. */
	@Test
	public void swapBeforeTheFirstFix() {
		RouteWeatherActivity a = open(31.2304, 121.4737);
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		android.location.Location fix = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// The fix is kept and the last known location cleared, so the end is chosen and the swap
		// made with no fix; simulateLocation later delivers the fix to the app's listeners.
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		choose(a, R.id.map_end_layout, "西湖");
		a.findViewById(R.id.route_swap_button).performClick();
		shadowOf(lm).simulateLocation(fix);
		ListView routes = a.findViewById(R.id.map_search_result_listview);
		assertTrue(AppHost.settle(10, () -> routes.getCount() == 1));
		List<DriveStep> steps = ((DrivePath) routes.getItemAtPosition(0)).getSteps();
		List<LatLonPoint> last = steps.get(steps.size() - 1).getPolyline();
		// The path starts at the picked place and ends at 31.2304, the fix's latitude, so the late
		// fix was put in the end slot.
		assertEquals(30.2592, steps.get(0).getPolyline().get(0).getLatitude(), 1e-9);
		assertEquals(31.2304, last.get(last.size() - 1).getLatitude(), 1e-9);
	}

	/**
	 * Written by the server's handler thread and read by the test thread, hence copy-on-write
	 * lists; geoLats keeps lookup latitudes in arrival order, and batches keeps the id count of
	 * each weather request.
	 */
	private final List<Double> geoLats = new CopyOnWriteArrayList<Double>();
	private final List<Integer> batches = new CopyOnWriteArrayList<Integer>();

	/**
	 * RouteManager's items for a line north from 20°N on 116°E in n steps of 0.12° (13.3 km) with
	 * the given distance, against a weather server whose 2nd /geo and 2nd /weather answers fail and
	 * whose every other point is a city of its own (id 1000000xx).
	 */
	private List<RouteItem> analyse(int n, float distance) throws Exception {
		// Port 0 lets the system pick a free port on loopback; the chosen port goes into the
		// weather.server property below.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", x -> {
			String q = x.getRequestURI().getQuery(), body;
			// A query starting with "lng" is a geo lookup; everything after "lat=" is parsed as
			// the latitude, so lat must be the last parameter.
			if (q.startsWith("lng")) {
				geoLats.add(Double.valueOf(q.replaceAll(".*lat=", "")));
				// The id grows with the lookup count: the third lookup answers 100000003 followed
				// by 01.
				body = "{\"status\":\"0\",\"geo\":{\"id\":\"" + (100000000 + geoLats.size()) + "01\"}}";
			} else {
				// The ids parameter holds comma-separated ids, and each one gets a weather entry
				// that echoes it as c1.
				String[] ids = q.replaceAll("ids=([^&]*).*", "$1").split(",");
				batches.add(ids.length);
				body = "{\"weathers\":[" + Arrays.stream(ids).map(id -> "{\"c\":{\"c1\":\"" + id
						+ "\",\"c3\":\"c\"},\"f\":[{\"fa\":\"01\",\"fb\":\"01\",\"fc\":\"5\",\"fd\":\"1\"}]}")
						.collect(Collectors.joining(",")) + "]}";
			}
			// The failure is decided after the request is logged, so the 2nd lookup and the 2nd
			// batch are still counted but answered with status 500.
			boolean fail = q.startsWith("lng") ? geoLats.size() == 2 : batches.size() == 2;
			byte[] bytes = body.getBytes("UTF-8");
			x.sendResponseHeaders(fail ? 500 : 200, bytes.length);
			x.getResponseBody().write(bytes);
			x.close();
		});
		http.start();
		System.setProperty("weather.server", "http://127.0.0.1:" + http.getAddress().getPort());
		// Cleared only now, so each analyse call logs only its own requests.
		geoLats.clear();
		batches.clear();
		List<DriveStep> steps = new ArrayList<DriveStep>();
		for (int i = 0; i < n; i++) {
			// Each step covers 0.12° of latitude at 116°E, so n steps end at 20 + 0.12n, the same
			// point as route.end.
			steps.add(new DriveStep("S", Arrays.asList(new LatLonPoint(20 + .12 * i, 116), new LatLonPoint(20 + .12 * (i + 1), 116))));
		}
		Route route = new Route();
		route.path = new DrivePath(steps, distance, 0);
		route.start = new Point(20, 116);
		route.end = new Point(20 + .12 * n, 116);
		List<List<RouteItem>> out = new CopyOnWriteArrayList<List<RouteItem>>();
		RouteManager.instance().analysis(RuntimeEnvironment.getApplication(), route, false, items -> out.add(items));
		// The result arrives through the callback on another thread; only the first list delivered
		// is returned.
		assertTrue(AppHost.settle(20, () -> !out.isEmpty()));
		http.stop(0);
		return out.get(0);
	}

	/** Sampled points as steps from the start. */
	private String sampled() {
		// Maps a latitude back to a step index, e.g. 20.96 gives 0.96 / 0.12 = 8.
		return geoLats.stream().map(lat -> String.valueOf(Math.round((lat - 20) / .12))).collect(Collectors.joining(","));
	}

	@Test
	public void samplingBands() throws Exception {
		// A single step samples only index 1, the end, whether it is 5 km or 50 km long.
		analyse(1, 5000);
		assertEquals("1", sampled());
		analyse(1, 50000);
		assertEquals("1", sampled());
		// With two steps over the same 50 km, both the start and the end are sampled.
		analyse(2, 50000);
		assertEquals("0,2", sampled());
		// from both ends a point each 8 steps (107 km), meeting in the middle
		analyse(60, 800000);
		// The gap from 24 to 36 is where the points taken from the two ends meet.
		assertEquals("0,8,16,24,36,44,52,60", sampled());
	}

	@Test
	public void failedGeoAndWeatherBatchAreSkipped() throws Exception {
		List<RouteItem> items = analyse(180, 2401000);
		assertEquals(24, geoLats.size());
		// Of the 24 lookups, one fails, which leaves 23 ids: two batches of 10 and one of 3.
		assertEquals(Arrays.asList(10, 10, 3), batches);
		// geo answer 2 failed; batch 2 (ids 12..21) failed
		assertEquals("01,03,04,05,06,07,08,09,10,11,22,23,24",
				items.stream().map(i -> i.id.substring(7)).collect(Collectors.joining(",")));
		// The second item comes from the third lookup because the second lookup failed.
		assertEquals(geoLats.get(2), items.get(1).getLat(), 1e-9);
		assertEquals("西湖区北山街道", items.get(0).name); // reverse geocoded, not the weather's "c"
	}
}
