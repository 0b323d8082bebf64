/*
 * Connects a RemoteListManager to Android's ListAdapter: the item count, the items and each
 * position's load state all come from the manager. The constructor registers the adapter as the
 * manager's listener, and manager callbacks (length changes, load-state changes, chunk results)
 * are passed on to DataSetObservers and AdapterStateListeners. Rendered row views are kept in two
 * caches, one by position and one by item identifier. Subclasses fill the caches through
 * updateViewCache, and they are read back when the manager reports that an index changed state.
 * Subclasses supply getView and getViewByState.
 */
package dk.melnetix.libraryapp.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.ListAdapter;

import dk.melnetix.lib.log.Log;
import dk.melnetix.libraryapp.net.RemoteListManager;
import dk.melnetix.libraryapp.net.RemoteListManagerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RemoteListAdapter implements RemoteListManagerListener, ListAdapter {
    private static final String logTag = "RemoteListAdapter";
    /**
     * Source of size, items and per-position load state; every ListAdapter query is delegated to
     * it.
     */
    private RemoteListManager<?> listManager;
    /**
     * Position to last rendered row; identifierViewCache lets asynchronous results locate a row by
     * item identifier instead of position.
     */
    private Map<Integer,View> viewCache;
    private Map<String,View> identifierViewCache;
    private List<AdapterStateListener> sizeListeners = new ArrayList<AdapterStateListener>();
    private DataSetObserverCollection observers = new DataSetObserverCollection();

    public RemoteListAdapter(RemoteListManager<?> listManager) {
        this.listManager = listManager;
        this.listManager.addListener(this);
        this.viewCache = new HashMap<Integer,View>();
        this.identifierViewCache = new HashMap<String,View>();
    }

    /**
     * The manager is reset first, then both caches are emptied so views of the old list are not
     * reused, and finally observers are told to re-query the count.
     */
    public void reset() {
        this.listManager.reset();
        identifierViewCache.clear();
        viewCache.clear();
        refresh();
    }

    protected void setParam(String name, Object value) {
        this.listManager.setParam(name, value);
    }

    /**
     * Returns null when nothing is cached for the index, which callers use to skip rows that are
     * not on screen.
     */
    public View getItemView(int index) {
        if (viewCache.containsKey(index)) {
            return viewCache.get(index);
        }
        return null;
    }

    public View getIdentifierView(String identifier) {
        if (identifierViewCache.containsKey(identifier)) {
            return identifierViewCache.get(identifier);
        }
        return null;
    }

    public Object getExtraResultData(String key) {
        return this.listManager.getExtraResultData(key);
    }
    
    /**
     * A null identifier updates only the position cache, which is how rows are cached before their
     * item has loaded.
     */
    public void updateViewCache(int idx, String identifier, View v) {
        viewCache.put(idx, v);
        if (identifier != null) {
            identifierViewCache.put(identifier, v);
        }
    }

    protected View getCachedView(int idx) {
        return viewCache.get(idx);
    }

    public void init() {
        this.listManager.init();
    }

    /**
     * Package-private pass-through to the manager, used by subclasses while rendering a row.
     */
    void ensureIndexLoad(int index) {
        listManager.ensureIndexLoad(index);
    }

    int getLoadState(int position) {
        return listManager.getLoadState(position);
    }

    public void addAdapterSizeListener(AdapterStateListener listener) {
        sizeListeners.add(listener);
    }
    
    public void removeAdapterSizeListener(AdapterStateListener listener) {
        sizeListeners.remove(listener);
    }

    /**
     * Iterates over a copy, so a listener may add or remove listeners during its own callback
     * without breaking the loop.
     */
    private void notifyStateListenersSizeChanged(int length) {
        List<AdapterStateListener> cp = new ArrayList<AdapterStateListener>(sizeListeners);
        for (AdapterStateListener adapterSizeListener : cp) {
            adapterSizeListener.dataSetSizeChanged(length);
        }
    }

    private void notifyStateListenersChunkLoaded(int offset, int count) {
        List<AdapterStateListener> cp = new ArrayList<AdapterStateListener>(sizeListeners);
        for (AdapterStateListener adapterSizeListener : cp) {
            adapterSizeListener.chunkLoaded(offset, count);
        }
    }

    private void notifyStateListenersChunkLoadFailed(int offset, int count, String message) {
        List<AdapterStateListener> cp = new ArrayList<AdapterStateListener>(sizeListeners);
        for (AdapterStateListener adapterSizeListener : cp) {
            adapterSizeListener.chunkLoadFailed(offset, count, message);
        }
    }

    // ListAdapter implementation

    public int getCount() {
        return listManager.getSize();
    }

    public Object getItem(int position) {
        return listManager.getItem(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, which fits hasStableIds returning false.
        return position;
    }

    public int getItemViewType(int position) {
        return ListAdapter.IGNORE_ITEM_VIEW_TYPE;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public boolean hasStableIds() {
        return false;
    }

    public boolean isEmpty() {
        return listManager.getSize() == 0;
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        this.observers.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        this.observers.unregisterObserver(observer);
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    public boolean isEnabled(int position) {
        // Positions at or past the current size throw; negative positions are not checked and
        // return true.
        if (position >= listManager.getSize()) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return true;
    }

    /**
     * Manager callback: size listeners are told first, then registered DataSetObservers.
     */
    public void listLengthChanged(int length) {
        Log.d(logTag, "List length changed to " + length);
        notifyStateListenersSizeChanged(length);
        this.observers.notifyObservers();
    }

    public void refresh() {
        this.observers.notifyObservers();
    }
    
    /**
     * For each reported index that has a cached view, the view is re-rendered in place by passing
     * it to getView as convertView with a null parent, then invalidated; indices without a cached
     * view are only logged.
     */
    public void loadedStateChanged(List<Integer> indices, int state) {
        for (Integer index : indices) {
            Log.d(logTag, "Loaded state changed to " + state + " for index " + index);
            View v = getItemView(index);
            if (v != null) {
                Log.d(logTag , "Invalidating view associated with index " + index);
                v = getView(index, v, null);
                v.invalidate();
            } else {
                Log.d(logTag , "There is currently no view associated with index " + index);
            }
        }
    }

    public void chunkLoaded(int offset, int size) {
        notifyStateListenersChunkLoaded(offset, size);
    }

    public void chunkLoadFailed(int offset, int size, String message) {
        notifyStateListenersChunkLoadFailed(offset, size, message);
    }

    /**
     * Subclasses switch child visibility to match the given load state and return the same view.
     */
    protected abstract View getViewByState(View v, int state);
}
