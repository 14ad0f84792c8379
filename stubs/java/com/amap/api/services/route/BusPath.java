// Stand-in for the AMap SDK (services): not the real SDK, written from the app's callers only.
// The stand-in plans no bus routes; the class is only named by the app.
package com.amap.api.services.route;

public class BusPath extends Path {

    public BusPath(float distance, long duration) {
        super(distance, duration);
    }
}
