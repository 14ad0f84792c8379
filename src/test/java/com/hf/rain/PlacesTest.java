/*
 * Tests the drawer's place list on RainActivity: places are added through AddPositionActivity or a
 * faked result intent, and deleted through long-press selection. Each saved place is one
 * "lat:lng:cityId:address:nickName," entry in the nickname file. Row 0 is the current location
 * (上海市) and is never stored there. A new place flows from the result intent through a city-id
 * lookup, into the file, and then into both the list and the pager. The helpers feed results back
 * with receiveResult, so each add runs the same code path the real activity return does.
 */
package com.hf.rain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.hf.rain.activity.AddPositionActivity;
import com.hf.rain.activity.RainActivity;
import com.hf.rain.adapter.LeftPageAdapter;
import com.hf.rain.data.RouteResult;
import com.hf.rain.utils.WeatherUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;

/** Jobs 6 and 7: adding places from the drawer, deleting them. */
public class PlacesTest extends WorldTest {

	/**
	 * Read and written through WeatherUtils.readFile and writeFile in the app's storage.
	 */
	static final String FILE = "/nickname_list.txt";
	/**
	 * Field order is latitude, longitude, city id, address, nickname, with each entry ending in a
	 * comma.
	 */
	static final String LAKE = "30.2592:120.148:101210101:西湖:湖,";
	static final String GATE = "39.9087:116.3975:101010100:天安门:京,";

	static Intent clickAdd(RainActivity a) {
		// Earlier started intents are cleared so that getNextStartedActivity returns the one from
		// this tap.
		shadowOf(a).clearNextStartedActivities();
		a.findViewById(R.id.llAdd).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	/** Types name in AddPositionActivity, taps the tip, then the POI, gives nickName, confirms. */
	static void addPlace(RainActivity a, String name, String nickName) {
		Intent request = clickAdd(a);
		AddPositionActivity add = Robolectric.buildActivity(AddPositionActivity.class, request).setup().get();
		((EditText) add.getActionBar().getCustomView().findViewById(R.id.map_route_edittext)).setText(name);
		ListView results = add.findViewById(R.id.map_edit_result_listview);
		// The first click picks a search tip; the list then refills with places that carry geo
		// data, and the second click picks one of them.
		AppHost.settle(2, () -> results.getCount() > 0);
		shadowOf(results).performItemClick(0);
		AppHost.settle(2, () -> results.getCount() > 0 && ((RouteResult) results.getItemAtPosition(0)).geo != null);
		shadowOf(results).performItemClick(0);
		((EditText) add.findViewById(R.id.etNickName)).setText(nickName);
		add.findViewById(R.id.btnOk).performClick();
		// Hands AddPositionActivity's result code and intent back to RainActivity as if it had
		// returned.
		shadowOf(a).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
	}

	static void result(RainActivity a, String latLng, String nickName) {
		shadowOf(a).receiveResult(clickAdd(a), Activity.RESULT_OK,
				new Intent().putExtra("latLng", latLng).putExtra("address", nickName).putExtra("nickName", nickName));
	}

	static String file(RainActivity a) {
		return WeatherUtils.readFile(a, FILE);
	}

	static void longPress(ListView list, int position) {
		// Calls the long-click listener directly, with the position doubling as the row id.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
	}

	static CheckBox box(ListView list, int position) {
		return list.getChildAt(position).findViewById(R.id.checkBox);
	}

	@Test
	public void addTwoPlaces() {
		RainActivity a = startApp(31.2304, 121.4737);
		ListView list = a.findViewById(R.id.listView);
		addPlace(a, "西湖", "湖");
		// Two rows means the current location plus 西湖.
		AppHost.settle(10, () -> list.getCount() == 2);
		addPlace(a, "天安门", "京");
		AppHost.settle(10, () -> AppHost.texts(list).contains("京"));
		assertEquals("上海市\n湖\n京\n", AppHost.texts(list));
		ViewPager pager = a.findViewById(R.id.vPager);
		assertEquals(3, pager.getAdapter().getCount());
		// The pager holds one page per place and moves to the newest, index 2.
		assertEquals(2, pager.getCurrentItem());
		// Entries are appended in the order the places were added.
		assertEquals(LAKE + GATE, file(a));
	}

	@Test
	public void deleteOneOfTwoSavedPlaces() {
		// The file is seeded before start so that both saved places load with the list.
		WeatherUtils.writeFile(RuntimeEnvironment.getApplication(), FILE, LAKE + GATE, false);
		RainActivity a = startApp(31.2304, 121.4737);
		ListView list = a.findViewById(R.id.listView);
		AppHost.settle(5, () -> list.getChildCount() == 3);
		// Long-pressing row 1 enters selection mode, clicking it selects it, and llDelete removes
		// the selected places.
		longPress(list, 1);
		shadowOf(list).performItemClick(1);
		a.findViewById(R.id.llDelete).performClick();
		AppHost.settle(10, () -> AppHost.texts(list).equals("上海市\n京\n"));
		assertEquals("上海市\n京\n", AppHost.texts(list));
		// The file is rewritten with only the remaining entry.
		assertEquals(GATE, file(a));
		assertEquals(2, ((ViewPager) a.findViewById(R.id.vPager)).getAdapter().getCount());
	}

	@Test
	public void shortCityIdAndUsedNicknameAddNothing() throws Exception {
		AtomicBoolean asked = new AtomicBoolean();
		// A local geo server replies with a seven-digit city id, and asked flips once the request
		// has been answered.
		HttpServer geo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		geo.createContext("/geo", x -> {
			byte[] body = "{\"status\":\"0\",\"geo\":{\"id\":\"1012101\"}}".getBytes();
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
			asked.set(true);
		});
		geo.start();
		RainActivity a = startApp(31.2304, 121.4737);
		ListView list = a.findViewById(R.id.listView);
		String server = System.getProperty("weather.server");
		// weather.server is redirected only for the first result and restored right after.
		System.setProperty("weather.server", "http://127.0.0.1:" + geo.getAddress().getPort());
		result(a, "30.2592,120.148", "湖");
		// The first place's lookup has arrived, yet it is never saved, as the final file contents
		// show.
		AppHost.settle(5, asked::get);
		System.setProperty("weather.server", server);
		geo.stop(0);
		result(a, "39.9087,116.3975", "京");
		AppHost.settle(10, () -> list.getCount() == 2);
		// A third place reusing the nickname 京 is refused with a toast, and the count stays at 2.
		result(a, "31.24,121.49", "京");
		String used = a.getString(R.string.used_nickname);
		AppHost.settle(10, () -> used.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(used, ShadowToast.getTextOfLatestToast());
		assertEquals(2, list.getCount());
		assertEquals("39.9087:116.3975:101010100:京:京,", file(a));
	}

	/** A nickname inside a saved address is new; one with ':' and ',' is read back whole. */
	@Test
	public void nicknamesAreComparedAndSavedWhole() {
		WeatherUtils.writeFile(RuntimeEnvironment.getApplication(), FILE, LAKE, false);
		RainActivity a = startApp(31.2304, 121.4737);
		ListView list = a.findViewById(R.id.listView);
		// "西" occurs inside the saved address 西湖 but is still a new nickname, because nicknames
		// are compared whole.
		result(a, "39.9087,116.3975", "西");
		AppHost.settle(10, () -> list.getCount() == 3);
		// The nickname contains both file separators, ':' and ','.
		result(a, "32.0418,118.784", "宁:南,京");
		AppHost.settle(10, () -> list.getCount() == 4);
		// Starting the app again rereads the file, proving the odd nickname comes back intact.
		ListView again = startApp(31.2304, 121.4737).findViewById(R.id.listView);
		AppHost.settle(5, () -> again.getChildCount() == 4);
		assertEquals("上海市\n湖\n西\n宁:南,京\n", AppHost.texts(again));
	}

	/** The next fix after a deletion has no street: the list is not rebuilt, the dialog still closes. */
	@Test
	public void deleteThenAFixWithoutStreetClosesTheDialog() throws Exception {
		WeatherUtils.writeFile(RuntimeEnvironment.getApplication(), FILE, LAKE, false);
		RainActivity a = startApp(31.2304, 121.4737);
		ListView list = a.findViewById(R.id.listView);
		AppHost.settle(5, () -> list.getChildCount() == 2);
		File none = File.createTempFile("places", ".json");
		Files.write(none.toPath(), "[]".getBytes());
		// An empty JSON array for amap.places leaves the next location fix with no places.
		System.setProperty("amap.places", none.getPath());
		longPress(list, 1);
		shadowOf(list).performItemClick(1);
		a.findViewById(R.id.llDelete).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The deletion's progress dialog must still close within ten seconds.
		assertTrue(AppHost.settle(10, () -> !dialog.isShowing()));
	}

	@Test
	public void addFromTheMenuBeforeAnyLocation() {
		// Built without startApp, so no location has been set.
		RainActivity a = Robolectric.buildActivity(RainActivity.class).setup().get();
		a.findViewById(R.id.ivMenu).performClick();
		assertEquals(AddPositionActivity.class.getName(), clickAdd(a).getComponent().getClassName());
	}

	@Test
	public void entryZeroIsNeverSelectable() {
		WeatherUtils.writeFile(RuntimeEnvironment.getApplication(), FILE, LAKE, false);
		RainActivity a = startApp(31.2304, 121.4737);
		ListView list = a.findViewById(R.id.listView);
		AppHost.settle(5, () -> list.getChildCount() == 2);
		View delete = a.findViewById(R.id.llDelete);
		longPress(list, 0);
		// A long press on row 0 does not enter delete mode.
		assertEquals(View.GONE, delete.getVisibility());
		longPress(list, 1);
		// In selection mode a click on row 0 does not select it: its checkbox stays gone and its
		// flag stays false.
		shadowOf(list).performItemClick(0);
		AppHost.settle(2, () -> box(list, 1).isShown());
		assertEquals(View.VISIBLE, delete.getVisibility());
		assertEquals(View.GONE, box(list, 0).getVisibility());
		assertFalse(((LeftPageAdapter) list.getAdapter()).isSelected.get(0));
	}
}
