// Stand-in for the AMap SDK (maps): not the real SDK, written from the app's callers only.
package com.amap.api.maps.model;

public final class Marker {

    private final MarkerOptions options;

    /** Made by AMap.addMarker. */
    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }
}
