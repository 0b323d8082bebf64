/*
 * Stand-in for the Google Maps add-on's OverlayItem, which no registry serves: a point on the map
 * with a title and a snippet.
 */
package com.google.android.maps;

public class OverlayItem {
    private final GeoPoint point;
    private final String title;
    private final String snippet;

    /**
     * Unlike the library's OverlayItem, nothing here reads these fields back: there is no
     * getPoint, getTitle or getSnippet.
     */
    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.title = title;
        this.snippet = snippet;
    }
}
