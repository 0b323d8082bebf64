/*
 * Callbacks for chunked list loading: a chunk at a position and size loaded or failed, or the
 * total size changed.
 */
package dk.melnetix.libraryapp.adapters;

public interface AdapterStateListener {
    public void chunkLoaded(int position, int size);
    public void chunkLoadFailed(int position, int size, String msg);
    public void dataSetSizeChanged(int newSize);
}
