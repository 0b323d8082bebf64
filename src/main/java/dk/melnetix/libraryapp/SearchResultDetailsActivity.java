package dk.melnetix.libraryapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import dk.melnetix.lib.log.Log;
import dk.melnetix.lib.net.ImageCache;
import dk.melnetix.lib.utils.AppApplication;
import dk.melnetix.lib.utils.AppConfiguration;
import dk.melnetix.lib.xmlrpc.XmlRpcClientResultListener;
import dk.melnetix.lib.xmlrpc.XmlRpcResultDumper;
import dk.melnetix.lib.xmlrpc.XmlRpcResultUtils;
import dk.melnetix.libraryapp.activityutils.LibraryAppActivity;
import dk.melnetix.libraryapp.model.Reservation;
import dk.melnetix.libraryapp.model.SearchResultDataItem;
import dk.melnetix.libraryapp.net.CoverUrlCache;
import dk.melnetix.libraryapp.net.CoverUrlCacheListener;
import dk.melnetix.libraryapp.utils.CategoryNamingUtils;
import dk.melnetix.libraryapp.utils.CategoryToDefaultCoverMapper;
import dk.melnetix.libraryapp.xmlrpc.library.XmlRpcClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Activity to show details of one single search result, i.e. one book, dvd etc.
 */
public class SearchResultDetailsActivity extends LibraryAppActivity {

    private static final String logTag = "SearchResultDetailsActivity";
    /**
     * Intent extra key under which callers must put the Parcelable SearchResultDataItem;
     * onSearchResultItemClicked uses the same key to open a child.
     */
    public static final String extraKeySearchResultDataItem = "srdi";

    private SearchResultDataItem srdi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // First, get the SearchResultDataItem to display from the activity extra (set by the caller of this activity).
        srdi = (SearchResultDataItem)getIntent().getParcelableExtra(extraKeySearchResultDataItem);
        // The extra is required: without it srdi is null and this line throws before any layout is
        // set.
        Log.d(logTag, "Display search result item details for item with id " + srdi.getIdentifier());

        setContentView(R.layout.searchresultdetails);

        // Lookup views
        TextView titleTextView = (TextView)findViewById(R.id.searchResultDetailsTitleTextView);
        TextView creatorTextView = (TextView)findViewById(R.id.searchResultDetailsCreatorTextView);
        final ImageView coverImageView = (ImageView)findViewById(R.id.searchResultDetailsCoverImageView);

        // Display what we already know, even before loading more details
        titleTextView.setText(srdi.getTitle());
        creatorTextView.setText(srdi.getCreator());
        // The category default cover is shown first and stays if no cover URL arrives, the URL is
        // empty or it cannot be parsed.
        coverImageView.setImageResource(CategoryToDefaultCoverMapper.map(srdi.getType()));


        // Called after setContentView because every callback looks up views of this layout.
        loadDetails();
    }

    // Clicking the reserve button starts authentication followed by the reservation
    public void onReserveButtonClicked(View v) {
        // Redirect to a reservation with the given reservation (which is stored as the tag of the view)
        Intent intent = new Intent(this, AuthenticateActivity.class);
        intent.putExtra("callbackClass", ReservationResultActivity.class);
        // The tag is a Reservation only when the extras call found the item reservable. Otherwise
        // the button is disabled, so this handler is not reached with a missing tag.
        intent.putExtra("reservation", (Reservation)v.getTag());
        startActivity(intent);
    }

    // Clicking on any item in the search result goes to the object detail view page
    public void onSearchResultItemClicked(View v) {
        // Redirect to a search result item page for the given item (which is stored as the tag of the view)
        SearchResultDataItem srdi = (SearchResultDataItem)v.getTag();
        // Opens a new instance of this same activity on top of the current one, so back returns to
        // the parent item.
        Intent intent = new Intent(this, SearchResultDetailsActivity.class);
        intent.putExtra(SearchResultDetailsActivity.extraKeySearchResultDataItem, srdi);
        startActivity(intent);
    }


    /**
     * Starts three independent requests (cover URL, object extras, object details). They may
     * complete in any order, and each callback updates only its own views.
     */
    private void loadDetails() {
        // First, load a nice cover using the getCoverUrl method
        Set<String> identifiers = new HashSet<String>();
        identifiers.add(srdi.getIdentifier());
        Set<String> coverids = new HashSet<String>();
        // With no cover id the set stays empty, so the listener is expected to find no matching
        // key and the default cover stays.
        if(srdi.getCoverId() != null) // Only ask for the cover if an ID was given for it.
            coverids.add(srdi.getCoverId());
        CoverUrlCache.getInstance().getCoverUrl(coverids, new CoverUrlCacheListener() {
            @Override
            public void gotCoverUrls(Map<String, String> identifersToUrls) {
                // We typically only ask for one, so let's look it up one time
                if(identifersToUrls.containsKey(srdi.getCoverId())) {
                    String url = identifersToUrls.get(srdi.getCoverId());
                    // An empty string is the "no cover" answer, as opposed to the id being absent
                    // from the map.
                    if(url.equals("")) {
                        // No cover image available. We simply keep the image set from the category type

                    } else {
                        // A cover url was returned. Load the image given in the url.
                        ImageView coverImageView = (ImageView)findViewById(R.id.searchResultDetailsCoverImageView);
                        try {
                            ImageCache.getInstance().loadImage(new URL(url), coverImageView, null, 80, 117);
                        } catch (MalformedURLException e) {
                            // The image set from the category type is kept.
                            Log.e(logTag, "Failed to load cover image from url " + url + ": " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // Next, we need to ask if the item is reservable and the reservation id to use
        XmlRpcClient.getInstance().getObjectExtras(AppConfiguration.getInstance().getCustomerId(),
                AppConfiguration.getInstance().getApiKey(),
                new String[] { srdi.getIdentifier() },
                new XmlRpcClientResultListener() {
            @Override
            public void callFailed(String message) {
                Log.e(logTag, "Failed to retrieve object extras: " + message);
                // The reserve button is left as the layout defines it; only a toast tells the
                // user.
                AppApplication.toast(R.string.failedToGetObjectExtrasText, Toast.LENGTH_LONG);
            }

            @Override
            public void callCompleted(Object resultObj) {
                XmlRpcResultDumper.dump(resultObj);
                Map<String, Object> result = XmlRpcResultUtils.unpackStandardResult(resultObj);
                Boolean resultResult = (Boolean)result.get("result");
                if(resultResult) {
                    // The data parameter is a struct with keys being the objectIds
                    Map<String, Object> resultData = XmlRpcResultUtils.unpackStruct(result.get("data"));
                    // unpack our own identifiers details which is to be found in these data
                    Map<String, Object> objectExtrasMap = XmlRpcResultUtils.unpackStruct(resultData.get(srdi.getIdentifier()));
                    String reservationId = (String)objectExtrasMap.get("reservationId");
                    // Both values are cast directly, so the extras struct must contain a String
                    // reservationId and a Boolean isReservable.
                    boolean isReservable = (Boolean)objectExtrasMap.get("isReservable");

                    Button reserveButton = (Button)findViewById(R.id.searchResultDetailsReserveImageButton);

                    // Reservable with a non-empty reservation id. Show the reserve button and set the reservation as its tag.
                    if(isReservable && (reservationId.length() != 0)) {
                        Reservation r = new Reservation();
                        r.setReservationId(reservationId);
                        r.setTitle(srdi.getTitle());
                        reserveButton.setTag(r);
                        reserveButton.setVisibility(Button.VISIBLE);

                    } else {
                        // No reservation of any kind was possible.
                        // We simply disable the reservation button.
                        Log.d(logTag, "Item is not reservable. Showing disabled reserve button.");
                        // Both branches make the button visible, so it appears only after the
                        // extras answer succeeds. When reservation is impossible it is shown
                        // disabled with an explanatory text rather than hidden.
                        reserveButton.setVisibility(Button.VISIBLE);
                        reserveButton.setEnabled(false);
                        reserveButton.setText(R.string.searchResultUnableToReserve);
                    }
                } else {
                    // Not a good result.
                    String resultMessage = (String)result.get("message");
                    // Unlike callFailed, a false result is only logged and no toast is shown.
                    Log.e(logTag, "Failed to retrieve object extras: " + resultMessage);
                }
            }
        });

        // getObject might have 'children' set in the details, i.e. may return more than a single object.
        // In case of 'children', we will lookup the children properties and display them as additional search result items.
        XmlRpcClient.getInstance().getObject(AppConfiguration.getInstance().getCustomerId(),
                AppConfiguration.getInstance().getApiKey(),
                srdi.getIdentifier(),
                new XmlRpcClientResultListener() {
                    @Override
                    public void callFailed(String message) {
                        // The progress bar is hidden only in callCompleted, so it stays visible
                        // after a failed call.
                        Log.e(logTag, "Failed to retrieve object details for id " + srdi.getIdentifier());
                    }

                    @Override
                    public void callCompleted(Object resultObj) {
                        XmlRpcResultDumper.dump(resultObj);
                        // Hidden on any completed call, including one whose result is false or
                        // whose data is empty.
                        findViewById(R.id.searchResultDetailsProgressBar).setVisibility(View.GONE);
                        Map<String, Object> result = XmlRpcResultUtils.unpackStandardResult(resultObj);
                        Boolean resultResult = (Boolean)result.get("result");
                        // A missing or false result shows nothing beyond the basic title, creator
                        // and cover already set in onCreate.
                        if(resultResult != null && resultResult) {
                            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                            Map<String, Object> data = XmlRpcResultUtils.unpackStruct(result.get("data"));
                            if(data != null) {
                                Map<String, Object> children = XmlRpcResultUtils.unpackStruct(data.get("children"));

                                // Items without children skip this block and show only the
                                // formatted details.
                                if(children != null) {
                                    LinearLayout childrenLayout = (LinearLayout)findViewById(R.id.searchResultDetailsChildrenLinearLayout);
                                    for(String childId : children.keySet()) {
                                        Map<String, Object> childMap = XmlRpcResultUtils.unpackStruct(children.get(childId));
                                        if(childMap != null) {
                                            SearchResultDataItem childSrdi = SearchResultDataItem.fromMap(childMap);
                                            // A child that fromMap cannot parse is logged and
                                            // skipped. Children that are not structs are skipped
                                            // silently.
                                            if(childSrdi != null) {
                                                Log.d(logTag, "Found child with id " + childSrdi.getIdentifier());
                                                // Inflated without a parent and then added to
                                                // childrenLayout below, in the same way as a row of
                                                // the search result list.
                                                View v = inflater.inflate(R.layout.searchresultitem, null);

                                                // Lookup views
                                                TextView titleTextView = (TextView)v.findViewById(R.id.searchResultItemTitleTextView);
                                                TextView creatorTextView = (TextView)v.findViewById(R.id.searchResultItemCreatorTextView);
                                                TextView descriptionTextView = (TextView)v.findViewById(R.id.searchResultItemDescriptionTextView);
                                                ImageView coverImageView = (ImageView)v.findViewById(R.id.searchResultItemCoverImageView);
                                                ProgressBar reserveProgressBar = (ProgressBar)v.findViewById(R.id.searchResultItemReservingProgressBar);
                                                ProgressBar loadingProgressBar = (ProgressBar)v.findViewById(R.id.searchResultItemLoadingProgressBar);
                                                TextView categoryTextView = (TextView)v.findViewById(R.id.searchResultItemCategoryTextView);
                                                categoryTextView.setText(CategoryNamingUtils.getCategoryName(childSrdi.getType()));
                                                // Both progress bars belong to the shared list item
                                                // layout and have no use here, since children are
                                                // neither loaded nor reserved from this view.
                                                reserveProgressBar.setVisibility(View.GONE);
                                                loadingProgressBar.setVisibility(View.GONE);

                                                // Fill in basic information in the item, using the default image for the category.
                                                titleTextView.setText(childSrdi.getTitle());
                                                creatorTextView.setText(childSrdi.getCreator());
                                                descriptionTextView.setText(childSrdi.getAbstract());
                                                coverImageView.setImageResource(CategoryToDefaultCoverMapper.map(childSrdi.getType()));
                                                v.setTag(childSrdi);    // This SearchResultDataItem is stored as a tag for later reference (e.g. if the entire search result item is clicked)
                                                childrenLayout.addView(v);

                                            } else {
                                                Log.w(logTag, "Failed to parse child as search result data item");
                                            }
                                        }
                                    }
                                }

                                Object[] formattedDetails = XmlRpcResultUtils.unpackArray(data.get("formattedDetails"));

                                // Add the date and abstract to this list of synthetic key/value entries
                                List<Object> formattedDetailsList = new ArrayList<Object>();
                                formattedDetailsList.addAll(Arrays.asList(formattedDetails));
                                // Date and abstract are added only when non-empty, after the
                                // server's entries, so they always appear as the last rows.
                                if(!srdi.getDate().equals("")) {
                                    Map<String, String> dateMap = new HashMap<String, String>();
                                    dateMap.put("key", "År");
                                    dateMap.put("value", srdi.getDate());
                                    formattedDetailsList.add(dateMap);
                                }
                                if(!srdi.getAbstract().equals("")) {
                                    Map<String, String> abstractMap = new HashMap<String, String>();
                                    // Uses the same key/value shape as the server's
                                    // formattedDetails entries, so the loop below handles both
                                    // kinds alike.
                                    abstractMap.put("value", srdi.getAbstract());
                                    abstractMap.put("key", "Resumé");
                                    formattedDetailsList.add(abstractMap);
                                }
                                formattedDetails = formattedDetailsList.toArray();

                                // The table stays hidden when there is nothing to show, i.e. no
                                // server details, no date and no abstract.
                                if(formattedDetails != null && formattedDetails.length > 0) {

                                    TableLayout table = (TableLayout)findViewById(R.id.searchResultDetailsFormattedDetailsTableLayout);
                                    table.setVisibility(TableLayout.VISIBLE);

                                    int rowColorIndex = 0;
                                    for(Object formattedDetailEntryObj : formattedDetails) {

                                        Map<String, Object> formattedDetailsEntryMap = XmlRpcResultUtils.unpackStruct(formattedDetailEntryObj);
                                        String key = (String)formattedDetailsEntryMap.get("key");
                                        String value = (String)formattedDetailsEntryMap.get("value");

                                        TableRow tableRow = (TableRow)inflater.inflate(R.layout.searchresultdetailstablerow, null);
                                        TextView keyTextView = (TextView)tableRow.findViewById(R.id.searchResultDetailsRowKeyTextView);
                                        TextView valueTextView = (TextView)tableRow.findViewById(R.id.searchResultDetailsRowValueTextView);

                                        keyTextView.setText(key);
                                        valueTextView.setText(value);

                                        table.addView(tableRow);

                                        // Alternate the row background colors
                                        if(rowColorIndex == 0) {
                                            tableRow.setBackgroundResource(R.color.searchResultDetailsTableRowColorDark);
                                        } else {
                                            tableRow.setBackgroundResource(R.color.searchResultDetailsTableRowColorLight);
                                        }

                                        // Toggles between 0 and 1: rows 0, 2, 4 get the dark color
                                        // and rows 1, 3, 5 the light one.
                                        rowColorIndex = (rowColorIndex + 1) % 2;
                                    }
                                }
                            }
                        }
                    }
                }
        );
    }
}
