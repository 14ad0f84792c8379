// Stand-in for the AMap SDK (services): not the real SDK, written from the app's callers only.
// Only named by OnRouteSearchListener; this stand-in never makes one.
package com.amap.api.services.route;

public class WalkRouteResult {
}
