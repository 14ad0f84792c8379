// Stand-in for the AMap SDK (maps): not the real SDK, written from the app's callers only.
// Nothing is drawn; the map records its camera, markers, ground overlays and polylines.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.GroundOverlay;
import com.amap.api.maps.model.GroundOverlayOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class AMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<GroundOverlay>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private CameraPosition camera = new CameraPosition(new LatLng(39.9087, 116.3975), 10);
    private OnCameraChangeListener cameraListener;

    AMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
            cameraListener.onCameraChangeFinish(camera);
        }
    }

    /** There is no animation: the camera moves at once, as with moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** All markers on the map, in the order they were added. */
    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /** Removes every marker, ground overlay and polyline from the map. */
    public void clear() {
        markers.clear();
        groundOverlays.clear();
        polylines.clear();
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options);
        groundOverlays.add(overlay);
        return overlay;
    }

    /** Stand-in only: the ground overlays added, for tests to read. */
    public List<GroundOverlay> getGroundOverlays() {
        return new ArrayList<GroundOverlay>(groundOverlays);
    }

    /** Records a polyline; its points are not drawn. */
    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline();
        polylines.add(polyline);
        return polyline;
    }

    /** Stand-in only: the polylines on the map, for tests to read. */
    public List<Polyline> getPolylines() {
        return new ArrayList<Polyline>(polylines);
    }

    /** Asks for a redraw; there is no renderer, so nothing happens. */
    public void runOnDrawFrame() {
    }
}
