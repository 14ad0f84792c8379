/*
 * Checks the rain screen under Robolectric against the served world data. It covers the located
 * place on page 0 with the saved places of nickname_list.txt as later pages, and the countdown
 * text, text size and progress bar for each kind of time2 answer. It also covers pull-to-refresh,
 * the drawer, the back key and exit confirmation, the exit without network, and the ending of the
 * countdown threads on close. save writes the places file before startApp, page waits for a page's
 * rain answer, drawer climbs from the list to its MenuDrawer, and back sends a back key and then
 * settles.
 */
package com.hf.rain;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.hf.rain.activity.LogoActivity;
import com.hf.rain.activity.RainActivity;
import com.hf.rain.adapter.RainViewpagerFragmentAdapter;
import com.hf.rain.utils.WeatherUtils;
import com.hf.rain.views.CircularProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.simonvt.menudrawer.MenuDrawer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;
import standin.StandInServer;

public class StartTest extends WorldTest {

	/** Saved places: "lat:lng:cityId:address:nickName," records. */
	private static void save(String places) {
		// Tests call this before startApp, so the saved places become the pages after the located
		// one.
		WeatherUtils.writeFile(RuntimeEnvironment.getApplication(), "/nickname_list.txt", places, false);
	}

	/** Shows page i and returns its view once its rain answer is shown and the number settled. */
	private static View page(RainActivity a, int i) {
		ViewPager pager = a.findViewById(R.id.vPager);
		// The adapter must hold more than i pages before page i can be selected.
		AppHost.settle(10, () -> pager.getAdapter() != null && pager.getAdapter().getCount() > i);
		pager.setCurrentItem(i);
		Fragment f = ((RainViewpagerFragmentAdapter) pager.getAdapter()).getItem(i);
		// A non-empty result text marks that the page's rain answer has been shown.
		AppHost.settle(8, () -> f.getView() != null && ((TextView) f.getView().findViewById(R.id.tvRainResult)).length() > 0);
		AppHost.settle(1.5, null);
		return f.getView();
	}

	/** Text size of the countdown in sp. */
	private static long size(View page) {
		TextView time = page.findViewById(R.id.tvTime);
		// getTextSize is in pixels, and dividing by scaledDensity gives sp, which is rounded to
		// compare with whole values such as 90.
		return Math.round(time.getTextSize() / page.getResources().getDisplayMetrics().scaledDensity);
	}

	private static MenuDrawer drawer(RainActivity a) {
		View v = a.findViewById(R.id.listView);
		// Climbs from the drawer's list view through its parents to the enclosing MenuDrawer.
		while (!(v instanceof MenuDrawer)) {
			v = (View) v.getParent();
		}
		return (MenuDrawer) v;
	}

	private static void back(RainActivity a) {
		// Only ACTION_DOWN is sent; the half-second settle lets the activity act on it.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHost.settle(0.5, null);
	}

	@Test
	public void startShowsTheLocatedPlace() {
		AppHost.locate(31.2304, 121.4737);
		RainActivity a = Robolectric.buildActivity(RainActivity.class).setup().get();
		// The splash LogoActivity is started for a result with request code 11.
		IntentForResult splash = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(LogoActivity.class.getName(), splash.intent.getComponent().getClassName());
		assertEquals(11, splash.requestCode);

		String shown = AppHost.texts(page(a, 0));
		// texts puts each shown text on its own line, so these checks match whole lines.
		assertTrue(shown, shown.contains("上海市\n距离下雨还有\n"));
		assertTrue(shown, shown.contains("\n上海市黄浦区人民大道\n"));
		assertEquals("上海市\n", AppHost.texts(((ListView) a.findViewById(R.id.listView)).getChildAt(0)));
		ViewPager pager = a.findViewById(R.id.vPager);
		// Page 0 takes its city_id from the located place.
		assertEquals("101020100", ((RainViewpagerFragmentAdapter) pager.getAdapter()).getItem(0).getArguments().getString("city_id"));
		assertEquals(MenuDrawer.TOUCH_MODE_BEZEL, drawer(a).getTouchMode());
	}

	@Test
	public void rainPageShowsTheCountdownAndPullsDown() {
		View page = page(startApp(31.2304, 121.4737), 0);
		String shown = AppHost.texts(page);
		assertTrue(shown, shown.contains("距离下雨还有\n25\n分钟\n25分钟后开始下小雨\n"));

		TextView hint = page.findViewById(R.id.pull_to_refresh_header_hint);
		TextView label = page.findViewById(R.id.pull_to_refresh_header_time);
		// Cleared so that the later pattern match proves the refresh rewrote the label.
		label.setText("");
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			// Down at y=10, then move and up at y=400: a drag of 390 pixels downward.
			page.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, action == MotionEvent.ACTION_DOWN ? 10 : 400, 0));
		}
		// Just after release the hint reads loading, and within 5 s it goes back to the normal
		// text.
		assertEquals(page.getContext().getString(R.string.pull_to_refresh_header_hint_loading), hint.getText().toString());
		assertTrue(AppHost.settle(5, () -> hint.getText().toString().equals(page.getContext().getString(R.string.pull_to_refresh_header_hint_normal))));
		assertTrue(label.getText().toString(), label.getText().toString().matches("上次更新：\\d\\d-\\d\\d \\d\\d:\\d\\d"));
	}

	@Test
	public void drawerTapShowsThePage() {
		save("30.2592:120.148:101210101:杭州市西湖区北山街:西湖,");
		RainActivity a = startApp(31.2304, 121.4737);
		a.findViewById(R.id.ivMenu).performClick();
		AppHost.settle(1, null);
		assertTrue(drawer(a).isMenuVisible());

		ListView list = a.findViewById(R.id.listView);
		// Position 1 is the first saved place; the located place is at 0.
		list.performItemClick(list.getChildAt(1), 1, 1);
		AppHost.settle(1, null);
		assertFalse(drawer(a).isMenuVisible());
		assertEquals(1, ((ViewPager) a.findViewById(R.id.vPager)).getCurrentItem());
		String shown = AppHost.texts(page(a, 1));
		assertTrue(shown, shown.contains("西湖\n您所在的位置\n雨已 落下\n"));
	}

	@Test
	public void eachTime2ShowsItsUnitAndTextSize() {
		save("39.9087:116.3975:101010100:北京市东城区:北京,30.2592:120.148:101210101:杭州市西湖区:杭州,"
				+ "32.0418:118.784:101190101:南京市秦淮区:南京,36.6617:117.0215:101120101:济南市历下区:济南,");
		RainActivity a = startApp(31.2304, 121.4737);
		// Page 0 is the located place, followed by the four saved places in file order.
		String[] expected = { "距离下雨还有\n25\n分钟\n", "未来十五天\n暂无 降雨\n近期无雨，放心出门吧\n", "您所在的位置\n雨已 落下\n",
				"距离下雨还有\n5\n小时\n", "距离下雨还有\n3\n天\n" };
		long[] sizes = { 90, 50, 50, 100, 100 };
		// the bar: the hour's share gone before rain in 25 minutes, full when raining, then ticks
		float[] bars = { -2100 / 3600f, 0, -1, 0, 0 };
		for (int i = 0; i < expected.length; i++) {
			View p = page(a, i);
			String shown = AppHost.texts(p);
			assertTrue(shown, shown.contains(expected[i]));
			assertEquals(shown, sizes[i], size(p));
			assertEquals(shown, bars[i], ((CircularProgressBar) p.findViewById(R.id.circular_bar)).getProgress(), 0.01);
		}
	}

	@Test
	public void emptySummaryAndBeyondFifteenDays() throws Exception {
		// Works on a temp copy of the world, so the shared files stay as they are.
		File dir = Files.createTempDirectory("world").toFile();
		Files.copy(new File(WORLD, "places.json").toPath(), new File(dir, "places.json").toPath());
		String world = new String(Files.readAllBytes(new File(WORLD, "world.json").toPath()), UTF_8);
		// The summary text is removed, and the -1 time2 becomes 2000000 s, about 23 days, which is
		// past fifteen days.
		world = world.replace("25分钟后开始下小雨", "").replace("\"time2\":-1", "\"time2\":2000000");
		Files.write(new File(dir, "world.json").toPath(), world.getBytes(UTF_8));
		// Reassigning server lets stopWorld stop the new one.
		server.stop();
		server = StandInServer.start(dir);
		save("39.9087:116.3975:101010100:北京市东城区:北京,");
		RainActivity a = startApp(31.2304, 121.4737);

		String minutes = AppHost.texts(page(a, 0));
		// With the summary removed, the line after the unit must still hold some text with no
		// digits that contains 雨.
		assertTrue(minutes, minutes.matches("(?s).*\n25\n分钟\n[^\\d\n]*雨[^\\d\n]*\n.*"));
		View far = page(a, 1);
		assertTrue(AppHost.texts(far), AppHost.texts(far).contains("未来十五天\n暂无 降雨\n"));
		assertEquals(50, size(far));
	}

	/** Rain under a minute away shows 0 minutes and is asked for again only after a minute. */
	@Test
	public void rainUnderAMinuteIsNotAskedForAgainAtOnce() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		HttpServer rain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		rain.createContext("/", x -> {
			asked.incrementAndGet();
			// A time2 of 30 s is under a minute and is shown as 0 minutes.
			byte[] body = "{\"time2\":30,\"summary\":\"马上下雨\"}".getBytes(UTF_8);
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		rain.start();
		// The rain.url property points the app at this server rather than the world server.
		System.setProperty("rain.url", "http://127.0.0.1:" + rain.getAddress().getPort() + "/");
		String shown = AppHost.texts(page(startApp(31.2304, 121.4737), 0));
		rain.stop(0);
		assertTrue(shown, shown.contains("距离下雨还有\n0\n分钟\n马上下雨\n"));
		// Exactly one request arrived while the page loaded and during the extra 1.5 s.
		assertEquals(1, asked.get());
	}

	/** The rain page's progress thread and countdown timer end when the app is closed. */
	@Test
	public void closingEndsTheCountdown() {
		// Threads alive before the start are excluded, so only the app's own CircleThread and
		// Timer threads are counted.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Supplier<List<Thread>> ticking = () -> Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t)
				&& (t.getClass().getName().endsWith("$CircleThread") || t.getName().startsWith("Timer-"))).collect(Collectors.toList());
		AppHost.locate(31.2304, 121.4737);
		ActivityController<RainActivity> c = Robolectric.buildActivity(RainActivity.class).setup();
		page(c.get(), 0);
		assertEquals(ticking.get().toString(), 2, ticking.get().size());
		// Runs the activity through to destroy; the settle after it gives both threads time to
		// exit.
		c.pause().stop().destroy();
		AppHost.settle(1.5, null);
		assertEquals(Collections.emptyList(), ticking.get());
	}

	@Test
	public void noNetworkToastsAndFinishes() {
		Context app = RuntimeEnvironment.getApplication();
		// With no active network info, the activity toasts and finishes at start.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		RainActivity a = Robolectric.buildActivity(RainActivity.class).setup().get();
		assertEquals(app.getString(R.string.network_disconnect), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		// The splash is never started.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
	}

	@Test
	public void backLeavesSelectionThenDrawerThenAsksBeforeExit() {
		save("30.2592:120.148:101210101:杭州市西湖区北山街:西湖,");
		RainActivity a = startApp(31.2304, 121.4737);
		a.findViewById(R.id.ivMenu).performClick();
		AppHost.settle(1, null);
		ListView list = a.findViewById(R.id.listView);
		// The long press is fired straight through the listener and sets isLongPressed.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		assertTrue(a.isLongPressed);

		// The first back clears the selection but leaves the drawer open, and the second closes
		// the drawer without a toast.
		back(a);
		assertFalse(a.isLongPressed);
		assertTrue(drawer(a).isMenuVisible());
		back(a);
		assertFalse(drawer(a).isMenuVisible());
		assertNull(ShadowToast.getTextOfLatestToast());

		back(a);
		assertEquals(a.getString(R.string.exit_confirm), ShadowToast.getTextOfLatestToast());
		// After 2.1 s the cancel view is tapped: two toasts have been shown in all, and the
		// activity is not finishing; the next back finishes it.
		AppHost.settle(2.1, null);
		a.findViewById(R.id.tvCancel).performClick();
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());
	}
}
