/*
 * Turns a Weather object's JSON sections into display values: a RouteItem for the first forecast
 * day with city data, a list of per-day RouteItems paired with time entries, and localized strings
 * built from the fact values under l1 and l12 and the air-quality value under k3. Fact and
 * air-quality values are pipe-separated lists, and lastValue takes their last entry after removing
 * question marks. Icon codes go through ParserUtil, so a non-numeric code becomes -1 instead of an
 * exception. A missing section gives null. JSON errors are printed and give null or a partial
 * list.
 */
package com.hf.rain.parser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import cn.com.weather.beans.Weather;

import com.hf.rain.R;
import com.hf.rain.data.RouteItem;
import com.hf.rain.utils.LogUtil;
import com.hf.rain.utils.WeatherUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class WeatherParser {

    /**
     * Regex for a literal question mark; lastValue deletes every occurrence before splitting.
     */
    private static final String NONE = "\\?";
    /**
     * Regex for a literal pipe; String.split takes a regex, and an unescaped | would split between
     * every character.
     */
    private static final String SEPARATER = "\\|";

    /**
     * Builds one RouteItem from day 0 of forecast index 0 plus the city info. Returns null if the
     * weather, the forecast or the city info is missing, or if any required key is absent.
     * Visibility is filled only when the fact section exists, but l9 is then required: a fact
     * object without it turns the whole result into null.
     */
    public static final RouteItem parseRouteWeather(Context context, Weather weather) {
        RouteItem item = null;
        if (weather == null) {
            return item;
        }
        JSONArray forecast = weather.getWeatherForecastInfo(0);
        JSONObject cityInfo = weather.getCityInfo();

        if (forecast == null || cityInfo == null) {
            return item;
        }
        try {
            JSONObject daily = forecast.getJSONObject(0);
            String iconDay = daily.getString(ICON_DAY_KEY);
            String iconNight = daily.getString(ICON_NIGHT_KEY);

            // A non-numeric icon code becomes -1 here rather than aborting the item.
            short iDay = ParserUtil.s2Short(iconDay);
            short iNight = ParserUtil.s2Short(iconNight);

            String tempDay = daily.getString(TEMP_DAY_KEY);
            String tempNight = daily.getString(TEMP_NIGHT_KEY);

            item = new RouteItem();
            item.id = cityInfo.getString(CITY_ID_KEY);
            item.name = cityInfo.getString(NAME_KEY);
            item.iconDay = iDay;
            item.iconNight = iNight;
            item.tDay = tempDay;
            item.tNight = tempNight;

            JSONObject fact = weather.getWeatherFactInfo();
            if (fact != null) {
                String visi = fact.getString("l9");
                visi = lastValue(visi);
                item.visibility = visi;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            item = null;
        }

        return item;
    }


    /**
     * Returns the last pipe-separated value after deleting all question marks, or null for null
     * input or text that is empty after deletion. Example: "5|?|8" becomes "5||8", splits to ["5",
     * "", "8"] and yields "8". Split drops trailing empty fields, so "5|8|" yields "8", and "|"
     * splits to an empty array and yields null.
     */
    private static final String lastValue(String text) {
        if (text == null) {
            return null;
        }

        text = text.replaceAll(NONE, "");

        String[] values = null;
        if (!TextUtils.isEmpty(text)) {
            values = text.split(SEPARATER);
        }

        if (values != null && values.length > 0) {
            return values[values.length - 1];
        }

        return null;
    }


    private static final String CITY_ID_KEY = "c1";
    private static final String NAME_KEY = "c3";
    private static final String ICON_DAY_KEY = "fa";
    private static final String ICON_NIGHT_KEY = "fb";
    private static final String TEMP_DAY_KEY = "fc";
    private static final String TEMP_NIGHT_KEY = "fd";

    /**
     * Returns the fact label, a colon, the last value under l1 and the unit_c string. An absent or
     * JSON-null l1 gives the temprate_no string instead. Returns null when the weather or its fact
     * section is null.
     */
    public static final String parseCurrentTemp(Context context,
                                                Weather weather) {
        if (weather == null) {
            return null;
        }

        String currenttemp = null;

        try {
            JSONObject factJsonObject = weather.getWeatherFactInfo();
            if (factJsonObject == null) {
                return null;
            }
            LogUtil.log(factJsonObject.toString());
            if (!factJsonObject.isNull("l1")) {
                currenttemp = factJsonObject.getString("l1");

                StringBuffer sb = new StringBuffer();
                sb.append(context.getString(R.string.fact)).append(":");
                sb.append(lastValue(currenttemp));
                sb.append(context.getString(R.string.unit_c));
                currenttemp = sb.toString();
            } else {
                currenttemp = context.getResources().getString(
                        R.string.temprate_no);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return currenttemp;
    }


    /**
     * Works the same way as parseCurrentTemp but reads l12 and uses the feel label.
     */
    public static final String parseBodyTemp(Context context, Weather weather) {
        if (weather == null) {
            return null;
        }

        String bodyTemp = null;

        try {
            JSONObject factJsonObject = weather.getWeatherFactInfo();
            if (factJsonObject == null) {
                return null;
            }
            LogUtil.log(factJsonObject.toString());
            if (!factJsonObject.isNull("l12")) {
                bodyTemp = factJsonObject.getString("l12");

                StringBuffer sb = new StringBuffer();
                sb.append(context.getString(R.string.feel)).append(":");
                sb.append(lastValue(bodyTemp));
                sb.append(context.getString(R.string.unit_c));
                bodyTemp = sb.toString();
            } else {
                bodyTemp = context.getResources().getString(
                        R.string.temprate_no);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bodyTemp;
    }


    /**
     * Takes the last value under k3 of the air-quality section, converts it with ParserUtil.sToI
     * and returns the text WeatherUtils.getAqi gives for that number. A missing section, a missing
     * k3 or a k3 made only of question marks gives null without calling getAqi. A non-numeric
     * value reaches getAqi as -1.
     */
    public static final String parseWeatherDes(Context context, Weather weather) {
        if (weather == null) {
            return null;
        }

        String weatherDes = null;

        try {
            JSONObject airQualityJsonObject = weather.getAirQualityInfo();
            if (airQualityJsonObject == null) {
                return null;
            }
            LogUtil.log(airQualityJsonObject.toString());

            if (!airQualityJsonObject.isNull("k3")) {
                weatherDes = airQualityJsonObject.getString("k3");
            }

            weatherDes = lastValue(weatherDes);

            if (!TextUtils.isEmpty(weatherDes)) {
                weatherDes = WeatherUtils.getAqi(context,
                        ParserUtil.sToI(weatherDes));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return weatherDes;
    }


    /**
     * Builds one RouteItem per entry of forecast index 0. Entry i is paired with entry i of time
     * info index 0, whose t1 is read as yyyyMMdd and reformatted as a two-digit day followed by 日.
     * These items get no id or name.
     */
    public static final List<RouteItem> parseFifteenWeather(Context context, Weather weather) {
        if (weather == null) {
            return null;
        }

        List<RouteItem> list = new ArrayList<RouteItem>();
        RouteItem item = null;
        JSONArray forecast = weather.getWeatherForecastInfo(0);
        JSONArray timeInfo = weather.getTimeInfo(0);

        if (forecast == null || timeInfo == null) {
            return null;
        }

        try {
            // The loop runs over the forecast length, so time info needs at least as many entries.
            // Otherwise getJSONObject throws, and the loop ends with only the items built so far.
            // A bad key or an unparseable t1 also ends the loop early.
            for (int i = 0; i < forecast.length(); i++) {
                JSONObject daily = forecast.getJSONObject(i);
                String iconDay = daily.getString(ICON_DAY_KEY);
                String iconNight = daily.getString(ICON_NIGHT_KEY);

                short iDay = ParserUtil.s2Short(iconDay);
                short iNight = ParserUtil.s2Short(iconNight);

                String tempDay = daily.getString(TEMP_DAY_KEY);
                String tempNight = daily.getString(TEMP_NIGHT_KEY);

                item = new RouteItem();
                item.iconDay = iDay;
                item.iconNight = iNight;
                item.tDay = tempDay;
                item.tNight = tempNight;

                JSONObject timed = timeInfo.getJSONObject(i);

                SimpleDateFormat parseFormat = new SimpleDateFormat("yyyyMMdd");

                SimpleDateFormat dayFormat = new SimpleDateFormat("dd日");
                item.date = dayFormat.format(parseFormat.parse(timed.getString("t1")));
                list.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return list;
    }
}
