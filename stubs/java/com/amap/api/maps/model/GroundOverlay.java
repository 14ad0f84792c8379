// Stand-in for the AMap SDK (maps): not the real SDK, written from the app's callers only.
package com.amap.api.maps.model;

public final class GroundOverlay {

    private final LatLngBounds bounds;
    private final float transparency;
    private BitmapDescriptor image;

    /** Made by AMap.addGroundOverlay. */
    public GroundOverlay(GroundOverlayOptions options) {
        bounds = options.bounds;
        transparency = options.transparency;
        image = options.image;
    }

    public void setImage(BitmapDescriptor image) {
        this.image = image;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public float getTransparency() {
        return transparency;
    }

    /** Stand-in only: the image now shown, for tests to read. */
    public BitmapDescriptor getImage() {
        return image;
    }
}
