// Stand-in for the AMap SDK (maps overlay): not the real SDK, written from the app's callers only.
package com.amap.api.maps.overlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;

import java.util.List;

/**
 * addToMap puts a start marker ("起点"), an end marker ("终点"), one marker per step at the step's
 * first point (title = road, icon = getDriveBitmapDescriptor()) and one polyline through all step
 * points on the map.
 */
public class DrivingRouteOverlay {

    private final AMap map;
    private final DrivePath path;
    private final LatLonPoint start;
    private final LatLonPoint end;

    public DrivingRouteOverlay(Context context, AMap map, DrivePath path, LatLonPoint start,
            LatLonPoint end) {
        this.map = map;
        this.path = path;
        this.start = start;
        this.end = end;
    }

    public void addToMap() {
        map.addMarker(new MarkerOptions().position(toLatLng(start)).title("起点")
                .icon(getStartBitmapDescriptor()));
        map.addMarker(new MarkerOptions().position(toLatLng(end)).title("终点")
                .icon(getEndBitmapDescriptor()));
        PolylineOptions line = new PolylineOptions();
        for (DriveStep step : path.getSteps()) {
            List<LatLonPoint> points = step.getPolyline();
            if (!points.isEmpty()) {
                map.addMarker(new MarkerOptions().position(toLatLng(points.get(0)))
                        .title(step.getRoad()).icon(getDriveBitmapDescriptor()));
            }
            for (LatLonPoint point : points) {
                line.add(toLatLng(point));
            }
        }
        map.addPolyline(line);
    }

    /** Moves the camera to take in the start, the end and every step point. */
    public void zoomToSpan() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(toLatLng(start)).include(toLatLng(end));
        for (DriveStep step : path.getSteps()) {
            for (LatLonPoint point : step.getPolyline()) {
                builder.include(toLatLng(point));
            }
        }
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
    }

    protected BitmapDescriptor getStartBitmapDescriptor() {
        return BitmapDescriptorFactory.defaultMarker();
    }

    protected BitmapDescriptor getEndBitmapDescriptor() {
        return BitmapDescriptorFactory.defaultMarker();
    }

    protected BitmapDescriptor getDriveBitmapDescriptor() {
        return BitmapDescriptorFactory.defaultMarker();
    }

    private static LatLng toLatLng(LatLonPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }
}
