// Stand-in for the AMap SDK (maps): not the real SDK, written from the app's callers only.
package com.amap.api.maps.model;

public final class GroundOverlay {

    private BitmapDescriptor image;

    /** Made by AMap.addGroundOverlay. */
    public GroundOverlay(GroundOverlayOptions options) {
        image = options.image;
    }

    public void setImage(BitmapDescriptor image) {
        this.image = image;
    }

    /** Stand-in only: the image now shown, for tests to read. */
    public BitmapDescriptor getImage() {
        return image;
    }
}
