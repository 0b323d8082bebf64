/*
 * List adapter over an in-memory list of Library objects. clear and addAll change the list, and
 * each call notifies the observers stored in a DataSetObserverCollection. getView inflates a new
 * opening-hours row or reuses the given one, then shows the library name. The open marker appears
 * only when isOpen is true, and the row is tagged with its Library.
 */
package dk.melnetix.libraryapp.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import dk.melnetix.libraryapp.R;
import dk.melnetix.libraryapp.model.Library;

import java.util.ArrayList;
import java.util.List;

public class LibraryAdapter implements ListAdapter {
    private List<Library> libraries;
    private Context context;
    private DataSetObserverCollection observers;

    public LibraryAdapter(Context context) {
        libraries = new ArrayList<Library>();
        observers = new DataSetObserverCollection();
        
        this.context = context;
    }
    
    @Override
    public int getCount() {
        return libraries.size();
    }

    @Override
    public Object getItem(int position) {
        return libraries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position. Because hasStableIds is false, ids carry no identity across
        // a refill.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // IGNORE_ITEM_VIEW_TYPE tells the AdapterView not to offer these rows back for conversion,
        // so getView usually receives a null view and inflates.
        return ListAdapter.IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View v, ViewGroup root) {
        View result;
        
        if(v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            result = inflater.inflate(R.layout.libraryopeninghourslistitem, null);
        } else {
            result = v;
        }
        
        Library library = libraries.get(position);
        TextView libraryNameTextView = (TextView) result.findViewById(R.id.openingHoursListItemLibraryNameTextView);
        TextView libraryOpenTextView = (TextView) result.findViewById(R.id.openingHoursListItemOpenTextView);
        
        // The tag lets code holding only the row view retrieve the bound Library.
        result.setTag(library);
        libraryNameTextView.setText(library.getName());
        // INVISIBLE keeps the marker's space, so rows keep the same layout whether open or closed.
        // Both states are set, so a reused row never keeps an old marker.
        libraryOpenTextView.setVisibility(library.isOpen() ? View.VISIBLE : View.INVISIBLE);
 
        return result;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return libraries.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.unregisterObserver(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only the upper bound is checked. A position equal to or past the size throws, and any
        // smaller value returns true.
        if(position < libraries.size()) {
            return true;
        } else {
            throw new ArrayIndexOutOfBoundsException();
        }
    }
    
    public void clear() {
        libraries.clear();
        // Each mutator sends its own notification, so refilling with clear followed by addAll
        // notifies observers twice.
        observers.notifyObservers();
    }
    
    public void addAll(List<Library> newLibraries) {
        libraries.addAll(newLibraries);
        observers.notifyObservers();
    }

}
