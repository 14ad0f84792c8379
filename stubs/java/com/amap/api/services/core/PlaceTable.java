// Stand-in for the AMap SDK's place data (services): not part of the real SDK. Reads the places
// table, a JSON array of {"name","city","district","street","township","lat","lng"}, from the file
// named by system property amap.places (default stubs/data/places.json) on every call.
package com.amap.api.services.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class PlaceTable {

    public static final class Place {
        public final String name;
        public final String city;
        public final String district;
        public final String street;
        public final String township;
        public final double lat;
        public final double lng;

        Place(JSONObject o) throws JSONException {
            name = o.getString("name");
            city = o.getString("city");
            district = o.getString("district");
            street = o.getString("street");
            township = o.getString("township");
            lat = o.getDouble("lat");
            lng = o.getDouble("lng");
        }
    }

    private PlaceTable() {
    }

    /** Every place; an unreadable table throws IllegalStateException. */
    public static List<Place> all() {
        String path = System.getProperty("amap.places", "stubs/data/places.json");
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
            List<Place> places = new ArrayList<Place>();
            for (int i = 0; i < array.length(); i++) {
                places.add(new Place(array.getJSONObject(i)));
            }
            return places;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("places table " + path, e);
        }
    }

    /** The place nearest to the point, or null when the table is empty. */
    public static Place nearest(double lat, double lng) {
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Place place : all()) {
            double d = distance(lat, lng, place.lat, place.lng);
            if (d < bestDistance) {
                best = place;
                bestDistance = d;
            }
        }
        return best;
    }

    /** Great-circle (haversine) distance in metres on a sphere of radius 6371 km. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
