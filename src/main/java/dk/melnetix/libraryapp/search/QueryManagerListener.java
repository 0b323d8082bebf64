package dk.melnetix.libraryapp.search;

/**
 * Called by QueryManager.setSearchQuery with the new value, once per registration.
 */
public interface QueryManagerListener {
    void searchQueryChanged(String query);
}
