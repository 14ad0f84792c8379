// Stand-in for the AMap SDK (location): not the real SDK, written from the app's callers only.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

    void onLocationChanged(AMapLocation location);
}
