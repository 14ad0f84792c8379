// Stand-in for the AMap SDK (services): not the real SDK, written from the app's callers only.
package com.amap.api.services.route;

import java.util.List;

public class DrivePath extends Path {

    private final List<DriveStep> steps;

    public DrivePath(List<DriveStep> steps, float distance, long duration) {
        super(distance, duration);
        this.steps = steps;
    }

    public List<DriveStep> getSteps() {
        return steps;
    }
}
