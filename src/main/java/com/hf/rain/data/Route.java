/*
 * Pairs a route path with its start and end Points. It converts either endpoint to the search
 * library's LatLonPoint and returns null when that endpoint is unset.
 */
package com.hf.rain.data;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.Path;

public class Route {

    public Path path;
    public Point start;
    public Point end;

    public LatLonPoint getStartLatLonPoint() {
        return start == null ? null : new LatLonPoint(start.lat, start.lng);
    }

    public LatLonPoint getEndLatLonPoint(){
        return end == null ? null : new LatLonPoint(end.lat,end.lng);
    }

}
