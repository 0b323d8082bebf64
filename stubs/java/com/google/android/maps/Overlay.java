/*
 * Stand-in for the Google Maps add-on's Overlay, which no registry serves: something a MapView
 * holds in its overlay list. Nothing is drawn.
 */
package com.google.android.maps;

public abstract class Overlay {
}
