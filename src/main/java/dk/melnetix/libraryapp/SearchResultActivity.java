package dk.melnetix.libraryapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import dk.melnetix.lib.log.Log;
import dk.melnetix.lib.utils.AppApplication;
import dk.melnetix.lib.utils.StringUtils;
import dk.melnetix.libraryapp.activityutils.LibraryAppActivity;
import dk.melnetix.libraryapp.adapters.AdapterStateListener;
import dk.melnetix.libraryapp.adapters.SearchResultAdapter;
import dk.melnetix.libraryapp.model.Reservation;
import dk.melnetix.libraryapp.model.SearchResultDataItem;
import dk.melnetix.libraryapp.search.QueryManager;
import dk.melnetix.libraryapp.utils.SoftKeyboardUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SearchResultActivity extends LibraryAppActivity implements
		AdapterStateListener, OnItemSelectedListener {

	private final static String logTag = "SearchResultActivity";
	private SearchResultAdapter _searchResultAdapter;
	private ArrayAdapter<String> _facetsSpinnerAdapter;
	/**
	 * Display text of the selected facet; "Alle" is the label for the all-results entry, whose key
	 * is "".
	 */
	private String currentFacetText = "Alle";
	private String currentFacet;
	private ProgressDialog _progressDialog;
	/**
	 * Set in onCreate so that the spinner's first selection callback, which comes from attaching
	 * the adapter, does not start a second search.
	 */
	private boolean _ignoreNextFacetSelection;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.searchresult);
		
        // Initialize the facets spinner adapter
        _facetsSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item) {
        	@Override
        	public View getDropDownView(int position, View convertView, ViewGroup parent) {
        		TextView tv;
        		if (convertView == null) {
        			LayoutInflater lif = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        			tv = (TextView)lif.inflate(R.layout.materialcategoryspinneritem, null);
        		} else {
        			tv = (TextView)convertView;
        		}
        		
        		// Get the current facet map
        		Map<String, Integer> facetMap = (Map<String, Integer>)_searchResultAdapter.getExtraResultData("facetMap");
        		
        		// Get the facet at this position
        		String facet = this.getItem(position);
        		// No count is shown for the all entry, because dataSetSizeChanged removes the ""
        		// key from the map. A count of 12 gives a suffix of " (12)".
        		Integer count = facetMap.get(facet);
        		
        		// If this is the global facet, display a localized description
        		if (facet.equals("")) {
        			// TODO: Localization
        			facet = "Alle";
        		}
        		
        		String facetText = 
        				new StringBuilder(StringUtils.firstToUpperCase(facet))
        				.append((count == null ? "" : (" (" + count + ")")))
        				.toString();
        		tv.setText(facetText);
        		tv.setTag(facet);
        		
        		return tv;
        	}

        	@Override
        	public View getView(int position, View convertView, ViewGroup parent) {
        		RelativeLayout rl;
        		if (convertView == null) {
        			LayoutInflater lif = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        			rl = (RelativeLayout)lif.inflate(R.layout.materialcategoryspinnercollapseditem, null);
        		} else {
        			rl = (RelativeLayout)convertView;
        		}
        		
        		TextView tv = (TextView)rl.findViewById(R.id.materialCategorySpinnerCollapsedItemTextView);
        		
        		// The collapsed spinner shows the current facet, not the item at position. A null
        		// facet becomes "", the all entry.
        		String facetText = currentFacetText;
        		String facet = currentFacet;
        		if (currentFacet == null || currentFacetText.length() == 0) {
        			facet = "";
        		}
        		if (currentFacetText == null || currentFacetText.length() == 0) {
        			// TODO: Localization
        			facetText = "Alle";
        		}
        		tv.setText(facetText);
        		tv.setTag(facet);
        		
        		// Set the selected content category in the tag so that the button can pick it up
        		rl.setTag(facet);
        		
        		return rl;
        	}        	
        };

        _facetsSpinnerAdapter.setDropDownViewResource(R.layout.materialcategoryspinneritem);
        
        Spinner facetsSpinner = (Spinner) this.findViewById(R.id.searchResultFacetsSpinner);
        facetsSpinner.setOnItemSelectedListener(this);
        facetsSpinner.setAdapter(_facetsSpinnerAdapter);

		final ListView lv = (ListView) this.findViewById(R.id.searchResultListView);

		this._searchResultAdapter = new SearchResultAdapter(this);
		this._searchResultAdapter.addAdapterSizeListener(this);
        
		_ignoreNextFacetSelection = true;
		lv.setAdapter(this._searchResultAdapter);
		this.search(QueryManager.getInstance().getSearchQuery(), "");
	}
	
	private void search(final String query, final String contentCategory) {
		// A blank or whitespace-only query shows a toast instead of searching. Any open progress
		// dialog is left as it is.
		if (query.trim().equals("")) {
			// The query is empty, display a toast
			AppApplication.toast(R.string.searchResultNoQueryText,
					Toast.LENGTH_LONG);
		} else {
			
			// Abandon any running progress dialogs
			if (_progressDialog != null) {
				// Only one progress dialog is kept. The last one, shown or hidden, is dismissed
				// before a new one is shown for this search.
				_progressDialog.dismiss();
			}
			
			// Show the progress dialog
			_progressDialog = ProgressDialog.show(this,
					this.getString(R.string.searchProgressTitleText),
					this.getString(R.string.searchProgressBodyText), true);
			
			// Perform search
			this._searchResultAdapter.search(query, contentCategory);
		}
	}
	
	/**
	 * This is safe to call more than once because the field is nulled. It is called on pause, stop
	 * and destroy so no dialog outlives the visible activity.
	 */
	private void destroyProgressDialog() {
		if (_progressDialog != null) {
			_progressDialog.dismiss();
		}
		_progressDialog = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		this.destroyProgressDialog();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		this.destroyProgressDialog();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.destroyProgressDialog();
	}

	public void onSearchResultItemClicked(final View v) {

		Log.d(logTag, "Search result item clicked");
		
		// Get the clicked SearchResultDataItem
		SearchResultDataItem srdi = (SearchResultDataItem)v.getTag();
		
		Intent intent = new Intent(this, SearchResultDetailsActivity.class);
		intent.putExtra("srdi", srdi);
		startActivity(intent);
	}
	
	public void onReserveButtonClicked(View v) {
		
		Log.d(logTag, "Reserve button clicked");
		
		// Trigger an authenticate activity and send the reservation data
		Intent intent = new Intent(this, AuthenticateActivity.class);
		// AuthenticateActivity receives the activity to open after login, together with the
		// Reservation taken from the button's tag.
		intent.putExtra("callbackClass", ReservationResultActivity.class);
		intent.putExtra("reservation", (Reservation)v.getTag()); // Notice how the passed in view can be identified with a tag
		startActivity(intent);
	}

	@Override
	public void dataSetSizeChanged(final int length) {
		this.findViewById(R.id.searchResultListView).setVisibility(
				View.VISIBLE);
		TextView resultCountTextView = (TextView) findViewById(R.id.searchResultResultCountTextView);
		
		// Reset selected facet
		Spinner facetsSpinner = (Spinner) this.findViewById(R.id.searchResultFacetsSpinner);
		// The selection is reset to the first entry and the facet list is rebuilt from scratch
		// after every change in result size.
		facetsSpinner.setSelection(0);
		_facetsSpinnerAdapter.clear();
		
		resultCountTextView.setText("(" + length + ")");
		
		// Retrieve any facets
		Map<String, Integer> facetMap = (Map<String, Integer>)_searchResultAdapter.getExtraResultData("facetMap");
		if (facetMap != null) {
			_facetsSpinnerAdapter.clear();
			
			// If the ALL facet (empty key) exists in the facet map, remove it
			if (facetMap.containsKey("")) {
				// This removes "" from the adapter's own map, so "" is added once and always sits
				// first, followed by the other keys in sorted order.
				facetMap.remove("");
			}
			// Add the all key
			_facetsSpinnerAdapter.add("");
			// Add any facets
			List<String> facetList = new ArrayList<String>(facetMap.keySet());
			Collections.sort(facetList);
			for (String facet : facetList) {
				_facetsSpinnerAdapter.add(facet);
			}
			
			// Find the currently selected facet
			int currentFacetPosition = _facetsSpinnerAdapter.getPosition(currentFacet);
			
			// Set the facet that maps to the current facet
			facetsSpinner.setSelection(Math.max(currentFacetPosition, 0));
			
			// Enable the spinner
			facetsSpinner.setEnabled(true);
		} else {
			// Disable the spinner if there are no facets
			facetsSpinner.setEnabled(false);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
		
		// Only the one callback caused by attaching the adapter is skipped. Every later selection
		// reruns the search with the chosen facet.
		if (_ignoreNextFacetSelection) {
			_ignoreNextFacetSelection = false;
		} else {

			// Get the facet at the selected position
			String facet = _facetsSpinnerAdapter.getItem(position);
			
			currentFacetText = StringUtils.firstToUpperCase(facet);
			currentFacet = facet;
			Log.d(logTag,  "Selected content type " + facet);
			
			// Rerun search with the facet
			search(QueryManager.getInstance().getSearchQuery(), facet);
		}
	}
	
	public void onSpinnerTextViewClicked(View v) {
		// Get the facet spinner
		Spinner s = (Spinner)findViewById(R.id.searchResultFacetsSpinner);
		s.performClick();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Ignore
	}

	@Override
	public void onSearchButtonClick(View button) {
		EditText et = (EditText) findViewById(R.id.searchBarEditText);
		SoftKeyboardUtils.hideSoftKeyboard(et);
		QueryManager.getInstance().setSearchQuery(et.getText().toString());
		// Always reset any selected facets, as the facets can change after a
		// query
		currentFacet = "";
		currentFacetText = "Alle";
		
		this.search(QueryManager.getInstance().getSearchQuery(), "");
	}
	
	// Interface AdapterStateListener methods

	@Override
	public void chunkLoaded(int offset, int count) {
		if (_progressDialog != null && _progressDialog.isShowing()) {
			// The dialog is hidden once the first chunk arrives. A count of zero at that point
			// means the query matched nothing.
			_progressDialog.hide();
		}
		if (_searchResultAdapter.getCount() == 0) {
			AppApplication.toast(R.string.searchResultNoResults, Toast.LENGTH_LONG);
		}
	}

	@Override
	public void chunkLoadFailed(int offset, int count, String message) {
		if (_progressDialog != null && _progressDialog.isShowing()) {
			_progressDialog.hide();
		}
		// chunkLoadFailedText is a format string, and the failure message is inserted into it.
		AppApplication.toast(String.format(SearchResultActivity.this.getString(R.string.chunkLoadFailedText), message), Toast.LENGTH_SHORT);
	}
}
