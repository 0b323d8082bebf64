/*
 * Shows one news item or arrangement, found by the "infoObjectId" extra, as a generated HTML page
 * in a WebView and lets that page start a reservation. onCreate gathers the headline, subheadline,
 * encoded body, an optional start time and an optional reserve-button image, then calls setHtml
 * either at once with a placeholder bitmap or from the ImageCache callback once the item's first
 * image has loaded. setHtml embeds the bitmaps as base64 JPEG data URIs, enables JavaScript and
 * exposes hostObject, whose reserve() hops to the UI thread and calls the activity's reserve().
 * That method reads the io field set in onCreate and opens AuthenticateActivity carrying a
 * Reservation.
 */
package dk.melnetix.libraryapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import dk.melnetix.lib.log.Log;
import dk.melnetix.lib.model.AbsoluteId;
import dk.melnetix.lib.model.InfoGalleriModel;
import dk.melnetix.lib.model.InfoObject;
import dk.melnetix.lib.model.Media;
import dk.melnetix.lib.net.ImageCache;
import dk.melnetix.lib.net.ImageCacheListener;
import dk.melnetix.lib.utils.AppConfiguration;
import dk.melnetix.lib.utils.DateUtils;
import dk.melnetix.lib.utils.StringUtils;
import dk.melnetix.libraryapp.activityutils.LibraryAppActivity;
import dk.melnetix.libraryapp.model.Reservation;
import dk.melnetix.libraryapp.utils.ResourceUtils;

import java.io.ByteArrayOutputStream;
import java.net.URL;

public class NewsItemDetailsActivity extends LibraryAppActivity {
	
	protected static final String logTag = "NewsItemDetailsActivity";
	/**
	 * Customer primary colour, read once in onCreate and applied to the WebView both before and
	 * after its content is loaded.
	 */
	private int backgroundColor;
	/**
	 * Null only when the id matched nothing and the activity was finished in onCreate.
	 */
	private InfoObject io;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.newsitemdetails);
	    
	    backgroundColor = getResources().getColor(R.color.customerPrimaryColor);
	    
	    final WebView wv = (WebView) findViewById(R.id.newsItemDetailsWebView);
	    wv.setBackgroundColor(backgroundColor);
	    
	    final String infoObjectId = this.getIntent().getExtras().getString("infoObjectId");
        final AbsoluteId absId = new AbsoluteId(infoObjectId);
        io = InfoGalleriModel.getInstance().getInfoObject(absId);
        
        // An unknown id ends the activity at once, without any message to the user.
        if (io == null) {
        	finish();
        } else {
        	final String headline = io != null ? io.getHeadline(AppConfiguration.getInstance().getContentLanguage()) : "";
        	final String tmpBody = io.getBody(AppConfiguration.getInstance().getContentLanguage());
        	// A null body becomes empty, and the body is HTML-encoded before StringUtils.linkify
        	// runs, because setHtml inserts it without further escaping; headline and subheadline
        	// are encoded in setHtml instead.
        	final String body = StringUtils.linkify(TextUtils.htmlEncode(tmpBody != null ? tmpBody : ""));
        	final String tmpSubHeadline = io.getSubHeadline(AppConfiguration.getInstance().getContentLanguage());
        	final String subHeadline = tmpSubHeadline != null ? tmpSubHeadline : "";
        	
        	final Media media = io.getFirstImageMedia();
        	URL mediaUrl = null;
        	// The reserve-button bitmap is compressed to a full-quality JPEG on every call, even
        	// when the item has no "reserver" metadata and the button is left out.
        	Bitmap notReserveImage = ((BitmapDrawable)getResources().getDrawable(R.drawable.news_item_details_reserve_button_up)).getBitmap();
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	notReserveImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        	byte[] reserveButtonImage = baos.toByteArray();
        	if (media != null)
        		mediaUrl = media.getUrl();
        	
        	// Determine visibility or presence of HTML pieces
        	final boolean showArrangementStart = io.getType() == InfoObject.TYPE_ARRANGEMENT;
        	// Only TYPE_ARRANGEMENT items get a start-time block, formatted by
        	// DateUtils.formatTime.
        	final String arrangementStartHtml = showArrangementStart ? "<div class=\"startTime\">" + DateUtils.formatTime(io.getArrangementStartTime()) + "</div>" : "";
        	final boolean showReserveButton = io.hasMetaDataKey("reserver");
        	// The image's onclick calls the page's reserve() function, which the script in setHtml
        	// forwards to hostObject.reserve().
        	final String reserveButtonHtml = showReserveButton ? "<img class=\"button_image\" src=\"data:image/jpeg;base64," + Base64.encodeToString(reserveButtonImage, Base64.DEFAULT) + "\" onclick=\"reserve();\">" : "";
        	
        	// Without image media the placeholder from ResourceUtils is rendered at once;
        	// otherwise the page stays empty until the cache callback calls setHtml.
        	if (media == null) {
        		Bitmap image = ((BitmapDrawable)getResources().getDrawable(ResourceUtils.getNoImageResourceId())).getBitmap();
        		setHtml(image, showArrangementStart, arrangementStartHtml, headline, subHeadline, showReserveButton, reserveButtonHtml, body);
    		} else {
    			Log.d(logTag, "Loading news item image from " + mediaUrl.toExternalForm());
    			
    			ImageCache.getInstance().loadImage(mediaUrl, new ImageCacheListener() {
    				public void imageLoaded(Bitmap bitmap) {
    					setHtml(bitmap, showArrangementStart, arrangementStartHtml, headline, subHeadline, showReserveButton, reserveButtonHtml, body);
    				}
				}, null, 103, 103);
    		}
        }
    }
    
    /**
     * Builds and loads the whole page on each call, reinstalling the chrome client and the
     * JavaScript bridge; a null bitmap leaves out the image tag.
     */
    public void setHtml(Bitmap bitmap, boolean showArrangementStart, String arrangementStartHtml, String headline, String subHeadline, boolean showReserveButton, String reserveButtonHtml, String body) {
	    WebView wv = (WebView) findViewById(R.id.newsItemDetailsWebView);
	    
	    Log.d(logTag, "Loaded news image through cache. Setting webview content");
		byte[] imageBytes = null;
		ByteArrayOutputStream baos;
		if (bitmap != null) {
		    baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			imageBytes = baos.toByteArray();
		}
		
	    // JavaScript must be enabled and hostObject registered before the page loads, so that its
	    // script can reach the bridge; the chrome client turns JS alerts into native dialogs.
	    wv.setWebChromeClient(new NewsItemDetailsWebChromeClient());
    	wv.getSettings().setJavaScriptEnabled(true);
	  	wv.addJavascriptInterface(new JavascriptHostObject(), "hostObject");
    	// The empty base URL and null history URL load the markup as standalone data. Headline and
    	// subheadline are HTML-encoded here, with String.valueOf turning a null headline into the
    	// text "null", while the body and the two optional fragments go in as ready-made HTML.
    	wv.loadDataWithBaseURL("", "<html><head>" +
    			"\t\t    \t\t\t<meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\" >" +
    			"\t\t    \t\t\t<style type=\"text/css\">" +
    			"body { color:#ffffff; font-family:helvetica neue,arial,sans-serif;font-size:12px }" +
    			"a:link {color:#dddddd;}" +
				"a:visited {color:#dddddd;}" +
				"a:hover {color:#888888;}" +
				"a:active {color:#666666;}" +
    			".headline {" +
    			"    font-family:helvetica neue,arial,sans-serif;" +
    			"    font-size:24px;" +
    			"    font-weight:bold;" +
    			"    margin-bottom:12px;" +
    			"}" +
    			".startTime {" +
    			"    font-family:helvetica neue,arial,sans-serif;" +
    			"    font-size:8px;" +
    			"    padding-bottom:10px;" +
    			"}" +
    			".subheadline {" +
    			"    font-weight:bold;" +
    			"    font-size:16px;" +
    			"}" +
    			".frontpage_image {" +
    			"    width:103px;" +
    			"    float:right;" +
    			"    clear:right;" +
    			"    padding:3px;" +
    			"}" +
    			".button_image {" +
    			"    width:103px;" +
    			"    height:27px;" +
    			"    float:right;" +
    			"    padding:3px;" +
    			"}" +
				".body {" +
				"    font-size:14px;" +
				"}" +
    			".main {" +
    			"    width:280px;" +
    			"}" +
    			"</style>" +
    			"<script type=\"text/javascript\">" +
    			"    var reserve = function() {" +
    			"        hostObject.reserve();" +
    			"    };" +
    			"</script>" +
    			"</head><body>" +
    			"<div class=\"main\">" +
    			"    <div class=\"headline\">" + TextUtils.htmlEncode(String.valueOf(headline)) + "</div>" + 
    			(!showArrangementStart ? "" : arrangementStartHtml) +
    			"    <hr>" +
    			"    <div class=\"subheadline\">" + TextUtils.htmlEncode(subHeadline) + "</div>" +
    			"    <div class=\"body\">" + 
    			(!showReserveButton ? "" : reserveButtonHtml) +
    			(imageBytes == null ? "" : "        <img class=\"frontpage_image\" src=\"data:image/jpeg;base64," + Base64.encodeToString(imageBytes, Base64.DEFAULT) + "\">") +
    			body +
    			"    </div>" +
    			"</div>" +
    			"</body>" +
    			"</html>", "text/html", "UTF-8", null);
		// The colour is applied again after the content is loaded.
		wv.setBackgroundColor(backgroundColor);
    	
    	// Run an alpha animation on the progress bar and hide it when the animation ends
		final AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.newsItemDetailsProgressBar);
        fadeIn.setDuration(1000);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
        	public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				progressBar.setVisibility(View.GONE);
			}
        });
        progressBar.startAnimation(fadeIn);
    }
    
    /**
     * Logs in and then confirms the reservation of the material the item's "reserver" metadata
     * names, as the search result's reserve button does.
     */
    public void reserve() {
    	// The Reservation takes its id from the item's "reserver" metadata and its title from the
    	// headline in the content language; it goes to AuthenticateActivity as an extra, together
    	// with ReservationResultActivity under "callbackClass".
    	Log.d(logTag, "Request for reserve for info object " + io.getAbsoluteId());
    	Reservation reservation = new Reservation();
    	reservation.setReservationId(io.getMetaData("reserver"));
    	reservation.setTitle(io.getHeadline(AppConfiguration.getInstance().getContentLanguage()));
    	Intent intent = new Intent(this, AuthenticateActivity.class);
    	intent.putExtra("callbackClass", ReservationResultActivity.class);
    	intent.putExtra("reservation", reservation);
    	startActivity(intent);
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        // Returning true lets the inflated options menu be shown.
        return true;
    }
	
	private final class NewsItemDetailsWebChromeClient extends WebChromeClient {
		
		/**
		 * The alert becomes a cancelable native dialog with no buttons, and the JsResult is
		 * confirmed straight away so the page's script continues without waiting for the user;
		 * returning true tells the WebView that the alert was handled.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			Log.d(logTag, message);
	         // Show the JS message to the user
	         AlertDialog.Builder newAlert = new AlertDialog.Builder(view.getContext());
	         newAlert.setMessage(message).setCancelable(true).show();
	         //ALWAYS confirm the result
	         result.confirm();
			return true;
		}
	}
	
	/**
	 * Registered with the WebView as "hostObject"; the WebView's JavaScript bridge calls its
	 * methods off the UI thread.
	 */
	private final class JavascriptHostObject {
		
		public void reserve() {
			Log.d(logTag, "reserve()");
			// Posting to the UI thread runs the activity's reserve() there, and that method starts
			// the next activity.
			NewsItemDetailsActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					NewsItemDetailsActivity.this.reserve();
				}
			});
		}
	}
}
