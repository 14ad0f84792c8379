package com.hf.rain.parser;

import com.hf.rain.data.Radar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class RadarParser {

    /**
     * Reads {"radars":[{"time":..,"url":..}, ...]} into frames in list order. Null or unparsable
     * content gives null; an empty array gives an empty list.
     */
    public static List<Radar> parseRadar(String content) {
        if (content == null) {
            return null;
        }
        try {
            JSONArray array = new JSONObject(content).getJSONArray("radars");
            List<Radar> radars = new ArrayList<Radar>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                radars.add(new Radar(item.getString("time"), item.getString("url")));
            }
            return radars;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
