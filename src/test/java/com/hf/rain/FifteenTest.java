/*
 * Tests the fifteen-day forecast: the screen opened from the rain page, the WeatherParser texts
 * and day list built from Weather JSON, the ParserUtil number helpers, the AQI level edges and the
 * FifteenAdapter rows. Parser and adapter tests run directly against the application context. The
 * screen test runs against the server data set up by WorldTest.
 */
package com.hf.rain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.weather.beans.Weather;

import com.hf.rain.activity.FifteenActivity;
import com.hf.rain.activity.RainActivity;
import com.hf.rain.adapter.FifteenAdapter;
import com.hf.rain.data.RouteItem;
import com.hf.rain.parser.ParserUtil;
import com.hf.rain.parser.WeatherParser;
import com.hf.rain.utils.WeatherUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.AppHost;

public class FifteenTest extends WorldTest {

	/**
	 * Application context used for the string resources the parsers and adapter format with.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	private static Weather weather(String json) throws Exception {
		return new Weather(new JSONObject(json));
	}

	/** Shanghai: tap page 0's bar, the forecast screen shows the server's data; ivBack and back close it. */
	@Test
	public void circularBarOpensTheFifteenDays() {
		RainActivity activity = startApp(31.2304, 121.4737);
		activity.findViewById(R.id.circular_bar).performClick();
		FifteenActivity fifteen = Robolectric.buildActivity(FifteenActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		ListView list = fifteen.findViewById(R.id.listView);
		// The server's forecast gives three rows; waiting up to ten seconds covers the
		// asynchronous load.
		assertTrue(AppHost.settle(10, () -> list.getChildCount() == 3));
		// The current temperature 9, felt temperature 7 and air level come first; then each row
		// gives its date, high and low, and the first row's date is 今天.
		assertEquals("实况:9℃\n体感:7℃\n良\n今天\n10℃\n4℃\n17日\n12℃\n5℃\n18日\n9℃\n3℃\n",
				AppHost.texts(fifteen.getWindow().getDecorView()));
		// days 03/04, 00/01, 05/06: rain, sunny by day and cloudy by night, rain
		int[] icons = new int[6];
		for (int i = 0; i < 3; i++) {
			// getCreatedFromResId gives the drawable resource that was set as the icon's
			// background.
			icons[2 * i] = shadowOf(list.getChildAt(i).findViewById(R.id.ivWeatherDay).getBackground()).getCreatedFromResId();
			icons[2 * i + 1] = shadowOf(list.getChildAt(i).findViewById(R.id.ivWeatherNight).getBackground()).getCreatedFromResId();
		}
		int rain = R.drawable.weather_rain;
		assertArrayEquals(new int[] { rain, rain, R.drawable.weather_sunny, R.drawable.weather_cloudy_night, rain, rain }, icons);

		fifteen.findViewById(R.id.ivBack).performClick();
		assertTrue(fifteen.isFinishing());
		// A second screen, built without an intent, checks that the hardware back key closes it as
		// well.
		FifteenActivity other = Robolectric.buildActivity(FifteenActivity.class).setup().get();
		other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(other.isFinishing());
	}

	/** Last "|" value without "?"; a missing fact is temprate_no; "?" alone leaves no air quality. */
	@Test
	public void factTexts() throws Exception {
		// "12|15|?" yields 15. The felt temperature is absent, because l9 is not where it is read
		// from. The air quality "?" yields null.
		Weather w = weather("{\"l\":{\"l1\":\"12|15|?\",\"l9\":\"3\"},\"k\":{\"k3\":\"?\"}}");
		assertEquals("实况:15℃", WeatherParser.parseCurrentTemp(context, w));
		assertEquals("暂无温度数据", WeatherParser.parseBodyTemp(context, w));
		assertNull(WeatherParser.parseWeatherDes(context, w));
		// A null l1 gives no current temperature. "-3|-2" in l12 gives felt -2. "40|100.5" in k3
		// takes 100.5, which rounds to 101 and falls in 轻度污染 (101–150); rounding down to 100 would
		// give 良.
		w = weather("{\"l\":{\"l1\":null,\"l12\":\"-3|-2\"},\"k\":{\"k3\":\"40|100.5\"}}");
		assertEquals("暂无温度数据", WeatherParser.parseCurrentTemp(context, w));
		assertEquals("体感:-2℃", WeatherParser.parseBodyTemp(context, w));
		assertEquals("轻度污染", WeatherParser.parseWeatherDes(context, w));
	}

	/** A day missing a key, or a day without its date, ends the list with the days read before it. */
	@Test
	public void forecastKeepsTheDaysBeforeAGap() throws Exception {
		// A complete day: codes 03 and "1.6", which rounds to an icon of 2, with high 10 and low
		// 4.
		String day = "{\"fa\":\"03\",\"fb\":\"1.6\",\"fc\":\"10\",\"fd\":\"4\"}";
		// The second day lacks fd, so parsing stops after the first day even though a complete
		// third day follows; 20260105 becomes "05日".
		List<RouteItem> list = WeatherParser.parseFifteenWeather(context, weather("{\"f\":[" + day
				+ ",{\"fa\":\"00\",\"fb\":\"01\",\"fc\":\"12\"}," + day + "],"
				+ "\"t\":[{\"t1\":\"20260105\"},{\"t1\":\"20260106\"},{\"t1\":\"20260107\"}]}"));
		assertEquals(1, list.size());
		RouteItem item = list.get(0);
		assertEquals("05日 3 2 10 4", item.date + " " + item.iconDay + " " + item.iconNight + " " + item.tDay + " " + item.tNight);

		// Two complete days but only one date also yield one item, dated "31日".
		list = WeatherParser.parseFifteenWeather(context, weather("{\"f\":[" + day + "," + day + "],"
				+ "\"t\":[{\"t1\":\"20261231\"}]}"));
		assertEquals(1, list.size());
		assertEquals("31日", list.get(0).date);
	}

	@Test
	public void numbersFromText() {
		int[] ints = new int[6];
		short[] shorts = new short[6];
		// Halves round up (12.5→13, -2.5→-2). Exponent notation, the empty string and null all
		// give -1 for both int and short.
		String[] texts = { "12.5", "-2.5", "48", "1e3", "", null };
		for (int i = 0; i < texts.length; i++) {
			ints[i] = ParserUtil.sToI(texts[i]);
			shorts[i] = ParserUtil.s2Short(texts[i]);
		}
		assertArrayEquals(new int[] { 13, -2, 48, -1, -1, -1 }, ints);
		assertArrayEquals(new short[] { 13, -2, 48, -1, -1, -1 }, shorts);
	}

	@Test
	public void aqiLevelsAtTheirEdges() {
		// Each level includes its upper edge: 0–50 优, 51–100 良, 101–150, 151–200, 201–300, then
		// 严重污染 above 300; a negative value gives null.
		int[] aqi = { -1, 0, 50, 51, 100, 101, 150, 151, 200, 201, 300, 301 };
		String[] texts = new String[aqi.length];
		for (int i = 0; i < aqi.length; i++) {
			texts[i] = WeatherUtils.getAqi(context, aqi[i]);
		}
		assertEquals(Arrays.asList(null, "优", "优", "良", "良", "轻度污染", "轻度污染", "中度污染", "中度污染",
				"重度污染", "重度污染", "严重污染"), Arrays.asList(texts));
	}

	private static RouteItem day(String high, String low) {
		RouteItem item = new RouteItem();
		item.tDay = high;
		item.tNight = low;
		return item;
	}

	/** Row 0 with an empty high is tonight: no high, the low still shown; a reused row shows both again. */
	@Test
	public void rowZeroWithoutHighIsTonight() {
		// Row 0 has an empty high, and row 1 has an empty low.
		FifteenAdapter adapter = new FifteenAdapter(context, Arrays.asList(day("", "4"), day("12", ""), day("9", "3")));
		View row = adapter.getView(0, null, null);
		assertEquals("今夜", ((TextView) row.findViewById(R.id.tvDate)).getText().toString());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.tvHigh).getVisibility());
		assertEquals("4℃", ((TextView) row.findViewById(R.id.tvLow)).getText().toString());
		// Binding positions 1 and 2 into the same reused view shows that the adapter resets both
		// visibilities on each bind, not only on new rows.
		assertEquals(View.VISIBLE, adapter.getView(1, row, null).findViewById(R.id.tvHigh).getVisibility());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.tvLow).getVisibility());
		assertEquals(View.VISIBLE, adapter.getView(2, row, null).findViewById(R.id.tvLow).getVisibility());
	}
}
