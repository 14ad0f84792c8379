// Stand-in for the AMap SDK (maps): not the real SDK, written from the app's callers only.
package com.amap.api.maps.model;

/** Made by AMap.addPolyline; nothing is drawn. */
public final class Polyline {
}
