/*
 * Stand-in for the Google Maps add-on's MapView, which no registry serves. It draws no map; it
 * keeps what the code sets (overlays, satellite mode, and through its controller zoom and centre)
 * and can be inflated from a layout.
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController();
    private boolean satellite;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public void setSatellite(boolean satellite) {
        this.satellite = satellite;
    }

    public boolean isSatellite() {
        return satellite;
    }

    public int getZoomLevel() {
        return controller.zoom;
    }

    /**
     * Null until animateTo has been called on the controller, whereas the library's MapView always
     * reports the centre of the map it shows.
     */
    public GeoPoint getMapCenter() {
        return controller.center;
    }
}
