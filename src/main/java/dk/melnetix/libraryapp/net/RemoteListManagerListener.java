/*
 * Callbacks for list length changes, per-position load state changes, and each chunk's load
 * success or failure.
 */
package dk.melnetix.libraryapp.net;

import java.util.List;

public interface RemoteListManagerListener {
	public void listLengthChanged(int newSize);

	public void loadedStateChanged(List<Integer> indices, int newState);

	public void chunkLoaded(int offset, int chunkSize);

	public void chunkLoadFailed(int offset, int count, String error);
}
