/*
 * Keeps DataSetObservers in registration order and sends one change notification to each of them,
 * for adapters that implement the Adapter interface by hand.
 */
package dk.melnetix.libraryapp.adapters;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Class intended to simplify management of DataSetObservers if an adapter
 * needs to implement the android.widget.Adapter interface.
 */
public class DataSetObserverCollection {

    private List<DataSetObserver> observers;
    
    public DataSetObserverCollection() {
        observers = new ArrayList<DataSetObserver>();
    }
    
    public void registerObserver(DataSetObserver observer) {
        // Duplicates are allowed, so an observer registered twice gets onChanged twice.
        // remove(Object) drops only the first match.
        observers.add(observer);
    }
    
    public void unregisterObserver(DataSetObserver observer) {
        observers.remove(observer);
    }
    
    public void notifyObservers() {
        // Iterating over a copy lets an observer register or unregister during onChanged without
        // causing a ConcurrentModificationException.
        List<DataSetObserver> observersCopy = new ArrayList<DataSetObserver>(observers);
        for(DataSetObserver observer : observersCopy) {
            observer.onChanged();
        }
    }
}
