// Stand-in for the AMap SDK (services): not the real SDK, written from the app's callers only.
package com.amap.api.services.geocoder;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceTable;

/** Reverse geocoding answers with the district and township of the nearest place. */
public class GeocodeSearch {

    public static final String AMAP = "places";

    public GeocodeSearch(Context context) {
    }

    /** Blocking; returns null when the places table is empty. */
    public RegeocodeAddress getFromLocation(RegeocodeQuery query) throws AMapException {
        LatLonPoint point = query.getPoint();
        PlaceTable.Place place;
        try {
            place = PlaceTable.nearest(point.getLatitude(), point.getLongitude());
        } catch (IllegalStateException e) {
            throw new AMapException(e.getMessage(), e);
        }
        return place == null ? null : new RegeocodeAddress(place.district, place.township);
    }
}
