/*
 * Turns a list of InfoObject arrangements into list rows by inflating or reusing a row layout. It
 * fills each row with the headline in the configured content language, the formatted arrangement
 * start time and a thumbnail. Each row's layout view carries its InfoObject as a tag, so the click
 * handler can find the item without knowing the position. The thumbnail is requested through the
 * shared ImageCache, first as a default bitmap and then from the item's first image URL when it
 * has one.
 */
package dk.melnetix.libraryapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.melnetix.lib.model.InfoObject;
import dk.melnetix.lib.model.Media;
import dk.melnetix.lib.net.ImageCache;
import dk.melnetix.lib.utils.AppConfiguration;
import dk.melnetix.lib.utils.DateUtils;
import dk.melnetix.libraryapp.R;
import dk.melnetix.libraryapp.viewutils.ViewUtils;

/**
 * In-memory list of arrangements for the "it happens" list: headline, start time and picture.
 */
public class ItHappensAdapter extends ArrayAdapter<InfoObject> {

    /**
     * Rows use the ithappensitem layout; items are added and removed through ArrayAdapter's own
     * methods.
     */
    public ItHappensAdapter(Context context) {
        super(context, R.layout.ithappensitem);
    }

    @Override
    public View getView(int position, View v, ViewGroup root) {
        View result;

        // A recycled row handed back by the list is reused as is; only a null v makes a new row
        // from the layout, inflated without a parent.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            result = inflater.inflate(R.layout.ithappensitem, null);
        } else {
            result = v;
        }

        InfoObject io = getItem(position);
        TextView headlineTextView = (TextView) result.findViewById(R.id.itHappensItemTextView);
        TextView dateTextView = (TextView) result.findViewById(R.id.itHappensItemDateTextView);
        ImageView thumbnailImageView = (ImageView) result.findViewById(R.id.itHappensItemThumbnailImageView);

        // onItHappensItemClicked reads the InfoObject from the clicked view's tag.
        result.findViewById(R.id.itHappensItemLayout).setTag(io);
        headlineTextView.setText(io.getHeadline(AppConfiguration.getInstance().getContentLanguage()));
        dateTextView.setText(DateUtils.formatTime(io.getArrangementStartTime()));

        // The default picture is requested on every call, so an item with no image medium still
        // gets one; the first image's URL is then requested with the same size arguments.
        ImageCache.getInstance().loadImage(ViewUtils.getNewsItemDefaultBitmap(), thumbnailImageView, null, 75, 80);
        Media firstImage = io.getFirstImageMedia();
        if (firstImage != null) {
            ImageCache.getInstance().loadImage(firstImage.getUrl(), thumbnailImageView, null, 75, 80);
        }

        return result;
    }
}
