/*
 * Keeps a lazily filled list whose length comes from a remote source and loads it in aligned
 * chunks of 20 positions. data holds the items and dataStates holds each position's state (not
 * loaded, loading, loaded); both vectors are resized together. Callers use init or reset to fetch
 * the first chunk, then ensureIndexLoad for the positions they need. A subclass's loadListChunk
 * does the fetch and reports back through chunkLoaded or chunkLoadFailed, which update the vectors
 * and notify listeners.
 */
package dk.melnetix.libraryapp.net;

import dk.melnetix.lib.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class RemoteListManager<T> {
	private static final String logTag = "RemoteListManager";

	/**
	 * States are stored as Integer, and a null slot left by setSize counts as not loaded.
	 */
	public static final int STATE_NOT_LOADED = 0;
	public static final int STATE_LOADING = 1;
	public static final int STATE_LOADED = 2;

	private static final int chunkSize = 20;

	private Vector<T> data = new Vector<T>();
	private Vector<Integer> dataStates = new Vector<Integer>();

	private List<RemoteListManagerListener> listeners = new ArrayList<RemoteListManagerListener>();

	private Map<String, Object> params = new HashMap<String, Object>();
	/**
	 * Values published by subclasses, such as the renewable-loan count; reset does not clear them.
	 */
	private Map<String, Object> extraResultData = new HashMap<String, Object>();

	public void setExtraResultData(String key, Object value) {
		extraResultData.put(key, value);
	}

	public Object getExtraResultData(String key) {
		return extraResultData.get(key);
	}

	public void setParam(String key, Object value) {
		params.put(key, value);
	}

	public void unsetParam(String key) {
		params.remove(key);
	}

	public Object getParam(String key) {
		return params.get(key);
	}
	
	/**
	 * Implemented by subclasses: loads the chunk and reports the result
	 * through chunkLoaded() or chunkLoadFailed().
	 */
	public abstract void loadListChunk(final int offset, final int count);
	
	public void addListener(RemoteListManagerListener l) {
		listeners.add(l);
	}

	public void removeListener(RemoteListManagerListener l) {
		listeners.remove(l);
	}

	private void notifyListenersLoadedStateChanged(List<Integer> indices,
			int newState) {
		// Iterating over a copy lets a listener add or remove listeners inside its callback
		// without a ConcurrentModificationException.
		List<RemoteListManagerListener> listenersCp = new ArrayList<RemoteListManagerListener>(
				listeners);
		for (RemoteListManagerListener l : listenersCp) {
			l.loadedStateChanged(indices, newState);
		}
	}

	private void notifyListenersListLengthChanged(int newSize) {
		List<RemoteListManagerListener> listenersCp = new ArrayList<RemoteListManagerListener>(
				listeners);
		for (RemoteListManagerListener l : listenersCp) {
			l.listLengthChanged(newSize);
		}
	}

	private void notifyListenersChunkLoaded(int offset, int size) {
		List<RemoteListManagerListener> listenersCp = new ArrayList<RemoteListManagerListener>(
				listeners);
		for (RemoteListManagerListener l : listenersCp) {
			l.chunkLoaded(offset, size);
		}
	}

	private void notifyListenersChunkLoadFailed(int offset, int size, String error) {
		List<RemoteListManagerListener> listenersCp = new ArrayList<RemoteListManagerListener>(
				listeners);
		for (RemoteListManagerListener l : listenersCp) {
			l.chunkLoadFailed(offset, size, error);
		}		
	}
	
	/**
	 * setSize pads with nulls or truncates, and listeners hear only real changes. Resizing to 0,
	 * as reset does, drops every item and state.
	 */
	private void updateDataSize(int newSize) {
		if (data.size() != newSize) {
			data.setSize(newSize);
			dataStates.setSize(newSize);
			notifyListenersListLengthChanged(newSize);
		}
	}

	/**
	 * Positions past the current length are skipped, so on a first load (size 0) no state changes
	 * and only listeners are told. Setting not loaded lets a later ensureIndexLoad request the
	 * chunk again.
	 */
	protected void chunkLoadFailed(int offset, int count, String error) {
		for(int i=0; i<count; i++) {
			int idx = i+offset;
			if (idx >= dataStates.size()) {
				break;
			}
			dataStates.set(idx, STATE_NOT_LOADED);
		}
		notifyListenersChunkLoadFailed(offset, count, error);
	}
	
	protected void chunkLoaded(int offset, int listSize, List<T> chunk) {
		Log.d(logTag, "Loaded chunk with " + chunk.size() + " items at offset "
				+ offset + ". Total result count is " + listSize);

		// Throws when the reported total cannot hold the chunk, e.g. offset 20 with 5 items but
		// listSize 22.
		if (chunk.size() + offset > listSize) {
			throw new RuntimeException("Specified listSize" + listSize
					+ " is not enough to hold " + chunk.size()
					+ " objects from offset " + offset);
		}

		// Resizes first so that positions offset through offset+chunk.size()-1 exist; on the first
		// chunk the list grows from 0 to listSize here.
		updateDataSize(listSize);

		List<Integer> loadedIndices = new ArrayList<Integer>();
		for (int i = 0; i < chunk.size(); i++) {
			int idx = i + offset;
			Log.d(logTag, "Updating data item at index " + idx);
			data.set(idx, chunk.get(i));
			loadedIndices.add(idx);
		}

		for (int i = 0; i < chunk.size(); i++) {
			int idx = i + offset;
			dataStates.set(idx, STATE_LOADED);
		}

		// Items are stored and marked loaded before either notification, so listeners can read
		// them with getItem.
		notifyListenersChunkLoaded(offset, chunk.size());
		notifyListenersLoadedStateChanged(loadedIndices, STATE_LOADED);
	}

	public void init() {
		prepareLoadListChunk(0, chunkSize);
	}
	
	/**
	 * Out-of-range positions are logged and reported as not loaded rather than throwing.
	 */
	public int getLoadState(int index) {
		if (index < dataStates.size()) {
			Integer dataState = dataStates.get(index);
			return (dataState != null) ? dataState : STATE_NOT_LOADED;
		} else {
			Log.e(logTag, "Attempt to get load state at index " + index
					+ " but dataStates list only has length "
					+ dataStates.size());
			return STATE_NOT_LOADED;
		}
	}

	public int getSize() {
		return data.size();
	}

	public T getItem(int index) {
		// Returns null for positions not loaded yet; Vector throws ArrayIndexOutOfBoundsException
		// outside 0..getSize()-1.
		return data.get(index);
	}

	/**
	 * Requests the whole aligned chunk holding the position unless it is loading or loaded. For
	 * example, index 45 gives offset (45/20)*20 = 40, so positions 40 to 59 are requested. An
	 * index past the current length still triggers a load.
	 */
	public void ensureIndexLoad(int index) {
		Integer dataState = STATE_NOT_LOADED;
		if (dataStates.size() > index) {
			dataState = dataStates.get(index);
		} else {
			Log.w(logTag, "Ensuring that index " + index
					+ " is loaded. But dataStates only has size "
					+ dataStates.size());
		}
		if (dataState == null
				|| dataState == RemoteListManager.STATE_NOT_LOADED) {
			int chunkOffset = (index / chunkSize) * chunkSize;
			Log.d(logTag, "Calculated offset to " + chunkOffset + " for index "
					+ index);
			prepareLoadListChunk(chunkOffset, chunkSize);
		} else if (dataState == RemoteListManager.STATE_LOADING
				|| dataState == RemoteListManager.STATE_LOADED) {
			// Nothing to do
		} else {
			Log.e(logTag, "Unknown data state: " + dataState + " at index "
					+ index);
		}
	}

	/**
	 * Listeners first get listLengthChanged(0), then chunk 0 is requested again.
	 */
	public void reset() {
		updateDataSize(0);
		prepareLoadListChunk(0, chunkSize);
	}

	/**
	 * Marking positions as loading before the request keeps repeated ensureIndexLoad calls from
	 * starting duplicate requests for the same chunk. Positions past the current length are not
	 * marked.
	 */
	private void prepareLoadListChunk(int offset, int count) {
		for (int i = 0; i < count; i++) {
			int idx = offset + i;
			if (idx >= dataStates.size()) {
				break;
			} else {
				dataStates.set(idx, STATE_LOADING);
			}
		}
		loadListChunk(offset, count);
	}
}
