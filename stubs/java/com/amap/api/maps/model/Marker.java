// Stand-in for the AMap SDK (maps): not the real SDK, written from the app's callers only.
package com.amap.api.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> owner;
    private final MarkerOptions options;

    /** Made by AMap.addMarker; owner is the map's marker list. */
    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    /** Stand-in only: the icon the marker was added with (null for the default marker). */
    public BitmapDescriptor getIcon() {
        return options.icon;
    }

    public void remove() {
        owner.remove(this);
    }
}
