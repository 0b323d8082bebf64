/*
 * Holds one process-wide search query string and pushes each new value to the registered
 * QueryManagerListener objects in registration order.
 */
package dk.melnetix.libraryapp.search;

import java.util.ArrayList;
import java.util.List;

public class QueryManager {
    private static QueryManager instance;

    private String searchQuery = "";

    private List<QueryManagerListener> listeners = new ArrayList<QueryManagerListener>();

    public static QueryManager getInstance() {
        if (instance == null) {
            instance = new QueryManager();
        }
        return instance;
    }

    public void addListener(QueryManagerListener l) {
      listeners.add(l);
    }

    public void removeListener(QueryManagerListener l) {
        listeners.remove(l);
    }

    private QueryManager() {
    }

    /**
     * Stores the value and hands it to every registered listener.
     */
    public void setSearchQuery(String searchQuery) {
        // There is no equality check, so setting the same text again still notifies every
        // listener.
        this.searchQuery = searchQuery;
        // Iterating a copy lets a listener add or remove listeners from inside its callback
        // without a ConcurrentModificationException.
        for (QueryManagerListener l : new ArrayList<QueryManagerListener>(listeners)) {
            l.searchQueryChanged(searchQuery);
        }
    }

    public String getSearchQuery() {
        return searchQuery;
    }
}
