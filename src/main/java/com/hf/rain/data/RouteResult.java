/*
 * Named search result with its city and map LatLng. It converts the position to a LatLonPoint, or
 * returns null when geo is unset.
 */
package com.hf.rain.data;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

public class RouteResult {

    public String name;
    public String city;
    public LatLng geo;

    public LatLonPoint getLatLonPoint(){
        return geo == null ? null : new LatLonPoint(geo.latitude,geo.longitude);
    }
}
