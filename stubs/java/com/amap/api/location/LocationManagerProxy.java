// Stand-in for the AMap SDK (location): not the real SDK, written from the app's callers only.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Passes on the device's fixes from Android's LocationManager as AMapLocations, on the main thread.
 * Provider "lbs" is the network provider; GPS is added when enabled. A last known fix (the newest
 * of the providers) is delivered first, then the updates. One proxy per context.
 */
public class LocationManagerProxy {

    private static final Map<Context, LocationManagerProxy> INSTANCES =
            new WeakHashMap<Context, LocationManagerProxy>();

    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<LocationListener> requests = new ArrayList<LocationListener>();
    private boolean gpsEnable;

    private LocationManagerProxy(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized LocationManagerProxy getInstance(Context context) {
        LocationManagerProxy proxy = INSTANCES.get(context);
        if (proxy == null) {
            proxy = new LocationManagerProxy(context);
            INSTANCES.put(context, proxy);
        }
        return proxy;
    }

    public void setGpsEnable(boolean enable) {
        gpsEnable = enable;
    }

    public void requestLocationData(String provider, long minTime, float minDistance,
            final AMapLocationListener listener) {
        List<String> providers = new ArrayList<String>();
        // AMap's own SDK serves "lbs" from its network positioning service; this stub swaps in
        // Android's network provider instead.
        providers.add("lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider);
        if (gpsEnable && !providers.contains(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        final LocationListener forward = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(new AMapLocation(location));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                listener.onStatusChanged(provider, status, extras);
            }

            @Override
            public void onProviderEnabled(String provider) {
                listener.onProviderEnabled(provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                listener.onProviderDisabled(provider);
            }
        };
        requests.add(forward);
        Location last = null;
        for (String name : providers) {
            if (!manager.getAllProviders().contains(name)) {
                continue;
            }
            Location fix = manager.getLastKnownLocation(name);
            if (fix != null && (last == null || fix.getTime() > last.getTime())) {
                last = fix;
            }
            // AMap's SDK locates only once when minTime is -1; this stub has no such case and
            // passes -1 on to Android unchanged.
            manager.requestLocationUpdates(name, minTime, minDistance, forward, Looper.getMainLooper());
        }
        if (last != null) {
            final Location fix = last;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    forward.onLocationChanged(fix);
                }
            });
        }
    }

    /** Stops all updates, including a last known fix not yet delivered. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        for (LocationListener request : requests) {
            manager.removeUpdates(request);
        }
        requests.clear();
    }
}
