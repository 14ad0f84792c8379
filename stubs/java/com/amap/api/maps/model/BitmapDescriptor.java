// Stand-in for the AMap SDK (maps): not the real SDK, written from the app's callers only.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

/**
 * Holds either a bitmap or a drawable resource id (0 when made from a bitmap or the default
 * marker).
 */
public final class BitmapDescriptor {

    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Stand-in only: the resource id given to fromResource, for tests to read. */
    public int getResourceId() {
        return resourceId;
    }
}
