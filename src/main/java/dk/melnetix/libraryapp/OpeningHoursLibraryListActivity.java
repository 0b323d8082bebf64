/*
 * Shows a list of libraries fetched from the shared LibraryModel, with a progress bar visible
 * while the request runs, and opens a details screen for a tapped entry. onCreate sets up the
 * adapter and list view before calling load, because load clears the adapter and its callbacks
 * fill it. The library to show is read from the clicked view's tag and passed on as the "library"
 * extra.
 */
package dk.melnetix.libraryapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import dk.melnetix.lib.log.Log;
import dk.melnetix.libraryapp.activityutils.LibraryAppActivity;
import dk.melnetix.libraryapp.adapters.LibraryAdapter;
import dk.melnetix.libraryapp.model.Library;
import dk.melnetix.libraryapp.model.LibraryModel;
import dk.melnetix.libraryapp.model.LibraryModelListener;
import dk.melnetix.libraryapp.utils.ResourceUtils;

import java.util.List;

public class OpeningHoursLibraryListActivity extends LibraryAppActivity
{
    private static final String logTag = "OpeningHoursLibraryListActivity";
   
    private LibraryAdapter _libraryAdapter;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libraryopeninghourslist);

        // The adapter has to exist before load runs, since load clears it and the result callback
        // adds to it.
        _libraryAdapter = new LibraryAdapter(this);
        
        // Apply the logo to the wide logo image view
        ImageView wideLogoImageView = (ImageView)findViewById(R.id.libraryOpeningHoursWideLogoImageView);
        wideLogoImageView.setImageResource(ResourceUtils.getWideLogoResourceId());

        // Set up the list view
        ListView lv = (ListView)findViewById(R.id.libraryOpeningHoursListView);
        lv.setAdapter(_libraryAdapter);
        
        // Set up data retrieval from the model
        load();
    }

    /**
     * Called with true before the model request and with false in both callbacks, so the bar is
     * hidden whether the request succeeds or fails.
     */
    private void loading(boolean loading) {
        findViewById(R.id.libraryListProgressBar).setVisibility(loading ? View.VISIBLE : View.GONE);
    }
    
    public void onItemClicked(View v) {
    	Object o = v.getTag();
    	Library l = null;
    	if (o instanceof Library) {
    		l = (Library)o;
    		Log.d(logTag, "Showing details for library " + l.getName());
    	} else {
    		Log.e(logTag, "Unable to convert tag data to library instance");
    	}
    	// The details screen is started in both branches; l stays null when the tag is not a
    	// Library.
    	Intent intent = new Intent(this, LibraryDetailsActivity.class);
    	intent.putExtra("library", l);
    	Log.d(logTag, "Item clicked");
        startActivity(intent);
    }

    private void load() {
        // Clearing first means a repeated load replaces the entries instead of appending a second
        // copy.
        _libraryAdapter.clear();
        
        loading(true);
        LibraryModel.getInstance().getLibraries(new LibraryModelListener() {
            @Override
            public void getLibrariesResult(List<Library> libraries) {
                Log.d(logTag, "Found " + libraries.size() + " libraries");
                loading(false);
                _libraryAdapter.addAll(libraries);
            }
            @Override
            public void getLibrariesFailure(String message) {
                // On failure the bar is hidden and the list stays empty.
                loading(false);
                Log.w(logTag, "Failed to get libraries from model");
            }
        });
    }
}
