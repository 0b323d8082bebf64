/*
 * Shows search results from a SearchResultsRemoteListManager as rows inflated from the
 * searchresultitem layout. search cancels pending extra-data tasks, sets the query and category
 * parameters and resets the list. When the manager reports that indices changed state,
 * loadedStateChanged requests cover URLs from CoverUrlCache and starts an XML-RPC getObjectExtras
 * call for reservability. Replies are stored in the reservable map and pushed into rows found
 * through the inherited view caches. getView reads that map to choose, per row, between a spinner,
 * nothing, or a reserve button tagged with a Reservation.
 */
package dk.melnetix.libraryapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import dk.melnetix.lib.log.Log;
import dk.melnetix.lib.net.ImageCache;
import dk.melnetix.lib.utils.AppApplication;
import dk.melnetix.lib.utils.AppConfiguration;
import dk.melnetix.lib.xmlrpc.XmlRpcClientCallTask;
import dk.melnetix.lib.xmlrpc.XmlRpcClientResultListener;
import dk.melnetix.lib.xmlrpc.XmlRpcResultDumper;
import dk.melnetix.lib.xmlrpc.XmlRpcResultUtils;
import dk.melnetix.libraryapp.R;
import dk.melnetix.libraryapp.model.Reservation;
import dk.melnetix.libraryapp.model.SearchResultDataItem;
import dk.melnetix.libraryapp.net.CoverUrlCache;
import dk.melnetix.libraryapp.net.CoverUrlCacheListener;
import dk.melnetix.libraryapp.net.RemoteListManager;
import dk.melnetix.libraryapp.net.SearchResultsRemoteListManager;
import dk.melnetix.libraryapp.utils.CategoryNamingUtils;
import dk.melnetix.libraryapp.utils.CategoryToDefaultCoverMapper;
import dk.melnetix.libraryapp.xmlrpc.library.XmlRpcClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SearchResultAdapter extends RemoteListAdapter {

    protected static final String logTag = "SearchResultAdapter";
    private Context context;
    /**
     * Identifier to reservation id. A missing key means extras have not arrived (spinner shown),
     * an empty string means not reservable, and any other value is the id given to the reserve
     * button.
     */
    private Map<String,String> reservable;
    /**
     * getObjectExtras tasks started since the last search; each is cancelled when the next search
     * begins.
     */
    private Set<XmlRpcClientCallTask> currentSearchExtraTasks;

    public SearchResultAdapter(Context context) {
        super(new SearchResultsRemoteListManager());
        this.context = context;
        reservable = new HashMap<String,String>();
        currentSearchExtraTasks = new HashSet<XmlRpcClientCallTask>();
    }

    public void search(String query, String contentCategory) {
        // Cancel any extra search tasks
        Log.d(logTag, "Cancelling " + currentSearchExtraTasks.size() + " pending XML-RPC tasks.");
        // Cancellation happens before the new parameters are set, so tasks from the previous query
        // are stopped before the list is reset.
        for (XmlRpcClientCallTask task : currentSearchExtraTasks) {
            task.cancel(true);
        }
        currentSearchExtraTasks.clear();
        
        // Initiate a new search
        setParam(SearchResultsRemoteListManager.PARAM_KEY_QUERY, query);
        setParam(SearchResultsRemoteListManager.PARAM_KEY_CONTENT_CATEGORY, contentCategory);
        // reset clears the manager and both view caches and notifies observers, so the list view
        // re-queries getCount for the new query.
        reset();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Renders a row in three steps: obtain a view, apply the load state and cache it by
        // position, then fill in the data only once the item is loaded.
        View v = convertView;
        // Only if the View is not already set up by the system, 
        // we inflate it
        if (convertView == null) {
            // First, see if we have created/used that View before:
            v = getItemView(position);
            // A previously cached row is returned as is; its contents are refreshed only when
            // loadedStateChanged or the extras callback calls getView with that view as
            // convertView.
            if (v != null) {
                // Yes, we have! Nothing more to be done...
                return v;
            }

            // If we've never seen it before
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.searchresultitem, null);
        }

        int loadState = this.getLoadState(position);

        v = getViewByState(v, loadState);
        // Cached by position with no identifier, because the item may not be loaded yet.
        updateViewCache(position, null, v);

        // Called on every render, whatever the state, so the manager is asked about each position
        // the list displays.
        ensureIndexLoad(position);

        if (loadState == RemoteListManager.STATE_LOADED) {
            SearchResultDataItem srdi = (SearchResultDataItem) getItem(position);
            // Once loaded, the row is also cached under its identifier so the cover and extras
            // callbacks can find it.
            updateViewCache(position, srdi.getIdentifier(), v);
            TextView titleTextView =  (TextView) v.findViewById(R.id.searchResultItemTitleTextView);
            TextView creatorTextView = (TextView) v.findViewById(R.id.searchResultItemCreatorTextView);
            TextView descriptionTextView = (TextView) v.findViewById(R.id.searchResultItemDescriptionTextView);
            TextView categoryTextView = (TextView) v.findViewById(R.id.searchResultItemCategoryTextView);
            ImageView coverImageView = (ImageView) v.findViewById(R.id.searchResultItemCoverImageView);
            Button reserveButton = (Button) v.findViewById(R.id.searchResultItemReserveButton);
            ProgressBar reservingProgressBar = (ProgressBar) v.findViewById(R.id.searchResultItemReservingProgressBar);

            // Is the title reservable?
            String reservationId = reservable.get(srdi.getIdentifier());
            Log.d(logTag, "Reservation id is " + reservationId + " at index " + position + " for identifier " + srdi.getIdentifier());
            // Three cases follow from the reservable map: no entry shows the reserving spinner, an
            // empty id hides both button and spinner, and a real id shows the button.
            if (reservationId == null) {
                reserveButton.setVisibility(View.INVISIBLE);
                reservingProgressBar.setVisibility(View.VISIBLE);
            } else if (reservationId.equals("")) {
                reserveButton.setVisibility(View.INVISIBLE);
                reservingProgressBar.setVisibility(View.GONE);
            } else {
                reserveButton.setVisibility(View.VISIBLE);
                reservingProgressBar.setVisibility(View.GONE);
                // The Reservation tag carries the id and title to whatever handles the reserve
                // button.
                Reservation r = new Reservation();
                r.setReservationId(reservationId);
                r.setTitle(srdi.getTitle());
                reserveButton.setTag(r);
            }

            categoryTextView.setText(CategoryNamingUtils.getCategoryName(srdi.getType()));
            titleTextView.setText(srdi.getTitle());
            // An empty creator hides both the "by" label and the creator; getViewByState makes
            // them visible again on each loaded render, so a reused row does not stay hidden.
            if (srdi.getCreator().length() == 0) {
                v.findViewById(R.id.searchResultItemByTextView).setVisibility(View.INVISIBLE);
                creatorTextView.setVisibility(TextView.INVISIBLE);
            }
            creatorTextView.setText(srdi.getCreator());
            // Abstract followed by the date in parentheses when the date is non-empty, e.g.
            // abstract "Short text" and date "X" give "Short text (X)"; an empty date adds
            // nothing.
            descriptionTextView.setText(new StringBuilder().append(srdi.getAbstract()).append(srdi.getDate().length() > 0? " (" + srdi.getDate() + ")" : "").toString());
            // The category's default cover is set first and is replaced only if a cover URL is
            // found.
            coverImageView.setImageResource(CategoryToDefaultCoverMapper.map(srdi.getType()));

            // ..and I want the clickable view itself to be easily accessible
            v.setTag(srdi);

            // Only a cover URL already in the cache is used here; covers not yet cached arrive
            // through the callback in loadedStateChanged, which loads them at the same 75 by 125
            // size.
            if (CoverUrlCache.getInstance().hasCache(srdi.getCoverId())) {
                try {
                    ImageCache.getInstance().loadImage(new URL(CoverUrlCache.getInstance().getCoverUrlSync(srdi.getCoverId())), coverImageView, null, 75, 125);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }

        return v;
    }

    @Override
    protected View getViewByState(View v, int state) {
        TextView titleTextView =  (TextView) v.findViewById(R.id.searchResultItemTitleTextView);
        TextView creatorTextView = (TextView) v.findViewById(R.id.searchResultItemCreatorTextView);
        TextView descriptionTextView = (TextView) v.findViewById(R.id.searchResultItemDescriptionTextView);
        TextView categoryTextView = (TextView) v.findViewById(R.id.searchResultItemCategoryTextView);
        ImageView coverImageView = (ImageView) v.findViewById(R.id.searchResultItemCoverImageView);
        ProgressBar loadingProgressBar = (ProgressBar) v.findViewById(R.id.searchResultItemLoadingProgressBar);
        ProgressBar reservingProgressBar = (ProgressBar) v.findViewById(R.id.searchResultItemReservingProgressBar);
        ImageView arrowRightView = (ImageView) v.findViewById(R.id.searchResultItemArrowRightImageView);
        TextView byTextView = (TextView) v.findViewById(R.id.searchResultItemByTextView);
        if (state == RemoteListManager.STATE_LOADED) {
            v.setClickable(true);
            byTextView.setVisibility(View.VISIBLE);
            titleTextView.setVisibility(View.VISIBLE);
            creatorTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setVisibility(View.VISIBLE);
            categoryTextView.setVisibility(View.VISIBLE);
            coverImageView.setVisibility(View.VISIBLE);
            arrowRightView.setVisibility(View.VISIBLE);
            // Made visible by default; getView then hides it for items whose reservable entry is
            // known.
            reservingProgressBar.setVisibility(View.VISIBLE);
            loadingProgressBar.setVisibility(View.GONE);
        } else {
            // isLoading
            v.setClickable(false);
            titleTextView.setVisibility(View.GONE);
            byTextView.setVisibility(View.GONE);
            creatorTextView.setVisibility(View.GONE);
            descriptionTextView.setVisibility(View.GONE);
            categoryTextView.setVisibility(View.GONE);
            coverImageView.setVisibility(View.GONE);
            arrowRightView.setVisibility(View.GONE);
            reservingProgressBar.setVisibility(View.GONE);
            loadingProgressBar.setVisibility(View.VISIBLE);
        }
        return v;
    }

    @Override
    public void loadedStateChanged(List<Integer> indices, int state) {
        // The superclass first re-renders the cached rows for these indices; the extra data
        // requested below arrives later.
        super.loadedStateChanged(indices, state);

        // Retrieve extra info in the form of covers and reservable status (recognized in XML-RPC by actual identifier)

        final Map<String, Integer> identifiersToIndex = new HashMap<String, Integer>();
        final Map<String, String> coverIdsToIdentifiers = new HashMap<String, String>();

        for (Integer idx : indices) {
            SearchResultDataItem srdi = (SearchResultDataItem) getItem(idx);
            identifiersToIndex.put(srdi.getIdentifier(), idx);
            coverIdsToIdentifiers.put(srdi.getCoverId(), srdi.getIdentifier());
        }

        // Unique identifiers sent to getObjectExtras.
        String[] identifiersArr = new String[identifiersToIndex.size()];
        identifiersToIndex.keySet().toArray(identifiersArr);

        // Start to retrieve covers
        CoverUrlCache.getInstance().getCoverUrl(coverIdsToIdentifiers.keySet(), new CoverUrlCacheListener() {
            // Each returned cover id is mapped back to its identifier and then to the cached row;
            // rows that are not cached are skipped, and malformed URLs are logged.
            public void gotCoverUrls(Map<String, String> coverIdsToUrls) {
                Log.d(logTag, "Received urls for " + coverIdsToUrls.size() + " identifiers");
                for (String coverId : coverIdsToUrls.keySet()) {
                    String identifier = coverIdsToIdentifiers.get(coverId);
                    View v = getIdentifierView(identifier);
                    if (v!= null) {
                        ImageView coverImageView = (ImageView) v.findViewById(R.id.searchResultItemCoverImageView);
                        try {
                            URL u = new URL(coverIdsToUrls.get(coverId));
                            Log.d(logTag, "Loading front page from URL " + u);
                            ImageCache.getInstance().loadImage(u, coverImageView, null, 75, 125);
                        } catch (MalformedURLException me) {
                            Log.e(logTag, "Malformed URL when loading cover " + me.getMessage());
                            me.printStackTrace();
                        }
                    }
                }
            }
        });

        // Start to retrieve extra data about objects (currently only reservable or not)
        XmlRpcClientCallTask task = XmlRpcClient.getInstance().getObjectExtras(AppConfiguration.getInstance().getCustomerId(), AppConfiguration.getInstance().getApiKey(), identifiersArr, new XmlRpcClientResultListener() {

            public void callFailed(String message) {
                // Failure leaves the reservable map unchanged, so the affected rows keep showing
                // the reserving spinner.
                Log.e(logTag, "Failed to retrieve object extras: " + message);
                AppApplication.toast(R.string.failedToGetObjectExtrasText, Toast.LENGTH_LONG);
            }

            @SuppressWarnings("unchecked")
            public void callCompleted(Object resultObj) {
                XmlRpcResultDumper.dump(resultObj);
                Map<String, Object> result = XmlRpcResultUtils.unpackStandardResult(resultObj);

                Boolean resultResult = (Boolean) result.get("result");
                if (resultResult) {
                    Map<String, Object> resultData = XmlRpcResultUtils.unpackStruct(result.get("data"));
                    if (resultData == null) {
                        Log.e(logTag, "No data or invalid type in call to getObjectExtras: " + result.get("message"));
                        AppApplication.toast("Error during retrieval of extra object data", Toast.LENGTH_SHORT);
                    } else {
                        // Store the data we got back
                        for (String searchResultIdentifier : identifiersToIndex.keySet()) {
                            // Defaults mean an identifier missing from the reply is recorded as
                            // not reservable; a reservable item with no reservationId also ends up
                            // stored as an empty string.
                            Boolean isReservable = false;
                            String reservationId = "";
                            Integer index = identifiersToIndex.get(searchResultIdentifier);
                            if (resultData.containsKey(searchResultIdentifier)) {
                                Map<String, Object> objectExtrasMap = XmlRpcResultUtils.unpackStruct(resultData.get(searchResultIdentifier));
                                Object reservationIdObj = objectExtrasMap.get("reservationId");
                                Object isReservableObj = objectExtrasMap.get("isReservable");
                                if (reservationIdObj != null) {
                                    reservationId = (String) reservationIdObj;
                                }
                                if (isReservableObj != null) {
                                    isReservable = (Boolean) isReservableObj;
                                }
                            }
                            Log.d(logTag, "Noting that search result item with id " + searchResultIdentifier + " at index " + index + " has reservable status " + isReservable);
                            if (isReservable) {
                                reservable.put(searchResultIdentifier, reservationId);
                            } else {
                                reservable.put(searchResultIdentifier, "");
                            }
                            // Invalidate the currently visible view
                            View v = getView(index, getCachedView(index), null);
                            if (v != null) {
                                Log.d(logTag, "Invalidating view at index " + index);
                                v.invalidate();
                            } else {
                                Log.d(logTag, "No view currently active for index " + index);
                            }
                        }
                    }
                } else {
                    // message returned in result
                    String resultMessage = (String) result.get("message");
                    Log.e(logTag, "Failed to retrieve object extras: " + resultMessage);
                }

            }
        });
        // The task is remembered so that the next search can cancel it.
        currentSearchExtraTasks.add(task);
    }


}
