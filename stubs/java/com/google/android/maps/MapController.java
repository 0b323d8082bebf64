/*
 * Stand-in for the Google Maps add-on's MapController, which no registry serves. It keeps the
 * zoom level and centre it is given for its MapView.
 */
package com.google.android.maps;

public class MapController {
    int zoom = 1;
    GeoPoint center;

    /**
     * Any level is kept and returned as given, whereas the library's setZoom clamps the level to
     * the range 1 to 21.
     */
    public int setZoom(int zoomLevel) {
        zoom = zoomLevel;
        return zoom;
    }

    public void animateTo(GeoPoint point) {
        center = point;
    }
}
