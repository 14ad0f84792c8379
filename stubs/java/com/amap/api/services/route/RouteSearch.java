// Stand-in for the AMap SDK (services): not the real SDK, written from the app's callers only.
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A drive route is one DrivePath along the great circle from the start to the end, in steps of at
 * most 20 km (at least one) named G1, G2, ...; each step's polyline runs from the step's start to
 * its end with a point at most every 5 km. Distance is the sum of the step lengths, duration that
 * distance at 80 km/h. Delivered on the main thread with code 0 (1 and a null result when a point
 * is missing).
 */
public class RouteSearch {

    private static final double STEP_METRES = 20000;
    private static final double POINT_METRES = 5000;
    private static final double METRES_PER_SECOND = 80000 / 3600.0;

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int rCode);

        void onDriveRouteSearched(DriveRouteResult result, int rCode);

        void onWalkRouteSearched(WalkRouteResult result, int rCode);
    }

    public static class FromAndTo {
        private final LatLonPoint from;
        private final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }

        public LatLonPoint getFrom() {
            return from;
        }

        public LatLonPoint getTo() {
            return to;
        }
    }

    public static class DriveRouteQuery {
        private final FromAndTo fromAndTo;

        /** mode, passed-by points, avoided polygons and avoided road are not used. */
        public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
                List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
            this.fromAndTo = fromAndTo;
        }

        public FromAndTo getFromAndTo() {
            return fromAndTo;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnRouteSearchListener listener;

    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    public void calculateDriveRouteAsyn(final DriveRouteQuery query) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                LatLonPoint from = query.getFromAndTo().getFrom();
                LatLonPoint to = query.getFromAndTo().getTo();
                if (from == null || to == null) {
                    listener.onDriveRouteSearched(null, 1);
                } else {
                    listener.onDriveRouteSearched(new DriveRouteResult(
                            Collections.singletonList(drive(from, to))), 0);
                }
            }
        });
    }

    private static DrivePath drive(LatLonPoint from, LatLonPoint to) {
        double total = distance(from, to);
        int stepCount = Math.max(1, (int) Math.ceil(total / STEP_METRES));
        int pointCount = Math.max(1, (int) Math.ceil(total / stepCount / POINT_METRES));
        List<DriveStep> steps = new ArrayList<DriveStep>();
        double length = 0;
        for (int i = 0; i < stepCount; i++) {
            List<LatLonPoint> polyline = new ArrayList<LatLonPoint>();
            for (int j = 0; j <= pointCount; j++) {
                polyline.add(along(from, to, (i + (double) j / pointCount) / stepCount));
                if (j > 0) {
                    length += distance(polyline.get(j - 1), polyline.get(j));
                }
            }
            steps.add(new DriveStep("G" + (i + 1), polyline));
        }
        return new DrivePath(steps, (float) length, Math.round(length / METRES_PER_SECOND));
    }

    private static double distance(LatLonPoint a, LatLonPoint b) {
        return PlaceTable.distance(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
    }

    /** The point at fraction f of the great circle from a to b (a itself at 0, b at 1). */
    private static LatLonPoint along(LatLonPoint a, LatLonPoint b, double f) {
        if (f <= 0) {
            return a;
        }
        if (f >= 1) {
            return b;
        }
        double[] va = vector(a);
        double[] vb = vector(b);
        double dot = Math.max(-1, Math.min(1, va[0] * vb[0] + va[1] * vb[1] + va[2] * vb[2]));
        double omega = Math.acos(dot);
        if (omega < 1e-12) {
            return a;
        }
        double wa = Math.sin((1 - f) * omega) / Math.sin(omega);
        double wb = Math.sin(f * omega) / Math.sin(omega);
        double x = wa * va[0] + wb * vb[0];
        double y = wa * va[1] + wb * vb[1];
        double z = wa * va[2] + wb * vb[2];
        return new LatLonPoint(Math.toDegrees(Math.atan2(z, Math.hypot(x, y))),
                Math.toDegrees(Math.atan2(y, x)));
    }

    private static double[] vector(LatLonPoint p) {
        double lat = Math.toRadians(p.getLatitude());
        double lng = Math.toRadians(p.getLongitude());
        return new double[] { Math.cos(lat) * Math.cos(lng), Math.cos(lat) * Math.sin(lng), Math.sin(lat) };
    }
}
