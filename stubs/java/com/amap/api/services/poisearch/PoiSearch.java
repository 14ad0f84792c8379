// Stand-in for the AMap SDK (services): not the real SDK, written from the app's callers only.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceTable;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Objects;

/**
 * searchPOIAsyn finds the places whose name contains the query keyword (category and city are not
 * used) and delivers them on the main thread with code 0, the result carrying the query.
 */
public class PoiSearch {

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
    }

    public static class Query {
        private final String query;
        private final String category;
        private final String city;

        public Query(String query, String category, String city) {
            this.query = query;
            this.category = category;
            this.city = city;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Query)) {
                return false;
            }
            Query other = (Query) o;
            return Objects.equals(query, other.query) && Objects.equals(category, other.category)
                    && Objects.equals(city, other.city);
        }

        @Override
        public int hashCode() {
            return Objects.hash(query, category, city);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        final Query q = query;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<PoiItem> items = new ArrayList<PoiItem>();
                for (PlaceTable.Place place : PlaceTable.all()) {
                    if (q.query != null && place.name.contains(q.query)) {
                        // Each match becomes a PoiItem with only a title, a city name and a point,
                        // unlike the SDK's items, which also carry fields such as the snippet.
                        items.add(new PoiItem(place.name, place.city,
                                new LatLonPoint(place.lat, place.lng)));
                    }
                }
                listener.onPoiSearched(new PoiResult(q, items), 0);
            }
        });
    }
}
