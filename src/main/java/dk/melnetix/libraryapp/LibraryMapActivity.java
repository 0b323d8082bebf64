/*
 * Geocodes the address passed in the launching intent, pins the first match on a satellite MapView
 * under the given caption or a fixed fallback, and zooms and pans to it. A missing address, no
 * geocoder match and an IOException from the lookup each show a toast and finish the activity, so
 * the map only stays open when a point was plotted.
 */
package dk.melnetix.libraryapp;

import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import dk.melnetix.lib.utils.AppApplication;
import dk.melnetix.libraryapp.utils.LibraryItemizedOverlay;

import java.io.IOException;
import java.util.List;

/**
 * Show a library on a map. The address provided via EXTRA_KEY_ADDRESS
 * will be geocoded and the resulting position will be shown in a
 * view expanding the full available screen estate. An optional
 * caption may be provided with the key EXTRA_KEY_TITLE. If no
 * title is provided something along the lines of 'Your library' will
 * be provided.
 *
 */
public class LibraryMapActivity extends MapActivity {
	
	public static final String EXTRA_KEY_ADDRESS = "address";
	public static final String EXTRA_KEY_TITLE = "title";
	
	private static final String logTag = "LibraryMapActivity";
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.librarymap);
        
        // Get the address to center map on
        String address = getIntent().getExtras().getString(EXTRA_KEY_ADDRESS);
        String title = getIntent().getExtras().getString(EXTRA_KEY_TITLE);
        
        // If no address is provided, stop
        if (address == null || address.length() == 0) {
        	Log.d(logTag, "No address provided");
        	AppApplication.toast(R.string.libraryAddressCouldNotBePlottedOnMapText, Toast.LENGTH_LONG);
        	finish();
        	return;
        }
        
        // Fall back to a generic title
        if (title == null || title.length() == 0) {
			// Only the caption gets a default; an empty or missing address has already ended the
			// activity above.
			title = "Biblioteket";
		}
        
        Log.d(logTag, "Looking for address " + address);
        
        MapView mv = (MapView) findViewById(R.id.mapActivityMapView);
        
        try {
			// At most one result is requested, so only the first match is ever plotted; an empty
			// list means the geocoder found nothing for the text.
			List<Address> as = new Geocoder(this).getFromLocationName(address, 1);
			if (as.size() > 0) {
				List<Overlay> mapOverlays = mv.getOverlays();
		        Drawable drawable = getResources().getDrawable(R.drawable.mappin);
		        LibraryItemizedOverlay itemizedOverlay = new LibraryItemizedOverlay(drawable);
		        
		        double lat = as.get(0).getLatitude(); 
		        double lon = as.get(0).getLongitude();
		        		        
		        // GeoPoint takes integer microdegrees, so degrees are scaled by one million and
		        // truncated, e.g. latitude 55.6761 becomes 55676100.
		        GeoPoint point = new GeoPoint((int)(lat*1000000),
		        		                      (int)(lon*1000000));
		        // The caption becomes the item title and the snippet is left empty.
		        OverlayItem overlayitem = new OverlayItem(point, title, "");
		        
		        itemizedOverlay.addOverlay(overlayitem);
		        // The pin only appears once its overlay is in the map's own overlay list.
		        mapOverlays.add(itemizedOverlay);
		        
		        mv.setSatellite(true);
		        mv.getController().setZoom(18);
		        mv.getController().animateTo(point);
			} else {
				Log.d(logTag, "Failed to find location for address");
				AppApplication.toast(R.string.libraryAddressCouldNotBePlottedOnMapText, Toast.LENGTH_LONG);
	        	finish();
			}
		} catch (IOException e) {
			e.printStackTrace();
			AppApplication.toast(R.string.noNetworkText, Toast.LENGTH_LONG);
        	finish();
		}    
    }

	/**
	 * No route is drawn on this map, so this MapActivity hook always returns false.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
