package com.hf.rain.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.hf.rain.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WeatherUtils {

    /**
     * True when the active network is connected.
     */
    public static boolean checkNet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Reads the file getFilesDir() + name as UTF-8 text; null when it is missing or unreadable.
     */
    public static String readFile(Context context, String name) {
        File file = new File(context.getFilesDir() + name);
        if (!file.exists()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes content as UTF-8 to getFilesDir() + name, after the existing text when append is
     * true, else in its place.
     */
    public static void writeFile(Context context, String name, String content, boolean append) {
        try {
            OutputStream out = new FileOutputStream(new File(context.getFilesDir() + name), append);
            try {
                out.write(content.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the list's height to the sum of its measured rows and dividers, so a list inside a
     * scrolling parent shows every row.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView, Context context) {
        ListAdapter adapter = listView.getAdapter();
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
    }

    /**
     * Air-quality level text of an AQI value; null for a negative value.
     */
    public static String getAqi(Context context, int aqi) {
        int id;
        if (aqi < 0) {
            return null;
        } else if (aqi <= 50) {
            id = R.string.aqi_excellent;
        } else if (aqi <= 100) {
            id = R.string.aqi_good;
        } else if (aqi <= 150) {
            id = R.string.aqi_light_pollution;
        } else if (aqi <= 200) {
            id = R.string.aqi_moderate_pollution;
        } else if (aqi <= 300) {
            id = R.string.aqi_heavy_pollution;
        } else {
            id = R.string.aqi_severe_pollution;
        }
        return context.getString(id);
    }

    /**
     * Small icon of a weather phenomenon code; sunny and cloudy have night icons. Unknown codes
     * get the no-data icon.
     */
    public static int getWeatherImageMiniId(int code, boolean night) {
        switch (code) {
            case 0:
                return night ? R.drawable.weather_sunny_night : R.drawable.weather_sunny;
            case 1:
                return night ? R.drawable.weather_cloudy_night : R.drawable.weather_cloudy;
            case 2:
                return R.drawable.weather_overcast;
            case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 10: case 11: case 12:
            case 19: case 21: case 22: case 23: case 24: case 25:
                return R.drawable.weather_rain;
            case 13: case 14: case 15: case 16: case 17: case 26: case 27: case 28:
                return R.drawable.weather_snow;
            case 18: case 32: case 49: case 57: case 58:
                return R.drawable.weather_fog;
            case 20: case 29: case 30: case 31:
                return R.drawable.weather_sand;
            case 53: case 54: case 55: case 56:
                return R.drawable.weather_haze;
            default:
                return R.drawable.weather_none;
        }
    }

}
