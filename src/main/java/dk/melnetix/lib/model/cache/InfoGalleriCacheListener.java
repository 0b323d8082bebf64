package dk.melnetix.lib.model.cache;

/**
 * Called on the main thread once the initial cache load has finished.
 */
public interface InfoGalleriCacheListener {
	/**
	 * Called by cache when the initial cache load has completed
	 */
	public abstract void cacheUp();
}
