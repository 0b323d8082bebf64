package dk.melnetix.libraryapp.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import dk.melnetix.lib.model.InfoObject;
import dk.melnetix.lib.model.Media;
import dk.melnetix.lib.net.ImageCache;
import dk.melnetix.lib.utils.AppConfiguration;
import dk.melnetix.lib.utils.DateUtils;
import dk.melnetix.libraryapp.R;
import dk.melnetix.libraryapp.viewutils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain in-memory list of arrangements for the "it happens" list. Observers are notified after
 * every clear and addAll.
 */
public class ItHappensAdapter implements ListAdapter {
    private List<InfoObject> infoObjects;
    private Context context;
    private DataSetObserverCollection observers;

    public ItHappensAdapter(Context context) {
        infoObjects = new ArrayList<InfoObject>();
        observers = new DataSetObserverCollection();

        this.context = context;
    }

    @Override
    public int getCount() {
        return infoObjects.size();
    }

    @Override
    public Object getItem(int position) {
        return infoObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return ListAdapter.IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View v, ViewGroup root) {
        View result;

        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            result = inflater.inflate(R.layout.ithappensitem, null);
        } else {
            result = v;
        }

        InfoObject io = infoObjects.get(position);
        TextView headlineTextView = (TextView) result.findViewById(R.id.itHappensItemTextView);
        TextView dateTextView = (TextView) result.findViewById(R.id.itHappensItemDateTextView);
        ImageView thumbnailImageView = (ImageView) result.findViewById(R.id.itHappensItemThumbnailImageView);

        // onItHappensItemClicked reads the InfoObject from the clicked view's tag.
        result.findViewById(R.id.itHappensItemLayout).setTag(io);
        headlineTextView.setText(io.getHeadline(AppConfiguration.getInstance().getContentLanguage()));
        dateTextView.setText(DateUtils.formatTime(io.getArrangementStartTime()));

        ImageCache.getInstance().loadImage(ViewUtils.getNewsItemDefaultBitmap(), thumbnailImageView, null, 75, 80);
        Media firstImage = io.getFirstImageMedia();
        if (firstImage != null) {
            ImageCache.getInstance().loadImage(firstImage.getUrl(), thumbnailImageView, null, 75, 80);
        }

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
        return infoObjects.isEmpty();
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
        if (position < infoObjects.size()) {
            return true;
        } else {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    public void clear() {
        infoObjects.clear();
        observers.notifyObservers();
    }

    public void addAll(List<InfoObject> newInfoObjects) {
        infoObjects.addAll(newInfoObjects);
        observers.notifyObservers();
    }
}
