/*
 * Callback receiving a loaded image, or null when loading failed.
 */
package dk.melnetix.lib.net;

import android.graphics.Bitmap;

public interface ImageCacheListener {
	void imageLoaded(Bitmap result);
}
