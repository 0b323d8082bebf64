/*
 * Collects OverlayItems for a map overlay in the order they are added, together with the single
 * marker Drawable given at construction.
 */
package dk.melnetix.libraryapp.utils;

import android.graphics.drawable.Drawable;

import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Map overlay holding the pins of a library map, each shown with the same marker.
 */
public class LibraryItemizedOverlay extends Overlay {
	private Drawable marker;
	private List<OverlayItem> items = new ArrayList<OverlayItem>();

	public LibraryItemizedOverlay(Drawable marker) {
		this.marker = marker;
	}

	public void addOverlay(OverlayItem item) {
		// Items are appended; duplicates are kept.
		items.add(item);
	}
}
