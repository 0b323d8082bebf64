/*
 * Splash screen that prepares the app's shared settings and then decides whether the app may
 * continue. It stores the version, hands the application context to AppApplication, and installs
 * an AppConfiguration whose getters read string and integer resources. It shows the version and
 * logo and locks the screen to portrait. It then asks the web service whether this client is still
 * supported. If the call fails, a toast is shown and the front page opens anyway. If the client is
 * supported, the front page opens once InfoGalleriModel reports it is up; otherwise a dialog
 * closes the process.
 */
package dk.melnetix.libraryapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import dk.melnetix.lib.log.Log;
import dk.melnetix.lib.model.InfoGalleriModel;
import dk.melnetix.lib.net.ImageCache;
import dk.melnetix.lib.utils.AppApplication;
import dk.melnetix.lib.utils.AppConfiguration;
import dk.melnetix.lib.utils.VersionUtils;
import dk.melnetix.lib.xmlrpc.XmlRpcClientResultListener;
import dk.melnetix.lib.xmlrpc.XmlRpcResultDumper;
import dk.melnetix.libraryapp.utils.ResourceUtils;
import dk.melnetix.libraryapp.xmlrpc.library.XmlRpcClient;

import java.util.Observable;
import java.util.Observer;

public class LibraryAppActivity extends Activity{

	private static final String logTag = "LibraryAppActivity";  

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fallback shown on the splash screen if the package lookup below fails.
		String version = "0.0.0";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(logTag, "Failed to retrieve version from manifest: "+e.getMessage() + ". Using default.");
		}

		// Must run before the version text below is filled, because that reads the value back
		// through VersionUtils.
		VersionUtils.setVersion(version);        
		VersionUtils.setVersionNickName(getResources().getString(R.string.versionNickName));

		// Setup app application
		AppApplication.setApplicationContext(getApplicationContext());

		// Setup AppConfiguration
		AppConfiguration.setAppConfiguration(new AppConfiguration() {
			
			@Override
			public String getContentLanguage() {
				return getString(R.string.contentLanguage);
			}
			
			@Override
			public int getInfoGalleriModelRefreshInterval() {
				return getApplicationContext().getResources().getInteger(R.integer.infoGalleriModelRefreshInterval);
			}
			
			@Override
			public String getInfoGalleriXmlRpcUrl() {
				return getString(R.string.infoGalleriXmlRpcUrl);
			}
			
			@Override
			public String getUiLanguage() {
				return null;
			}
			
			@Override
			public String getApiKey() {
				return getApplicationContext().getResources().getString(R.string.apiKey);
			}
			
			@Override
			public String getCustomerId() {
				return getApplicationContext().getResources().getString(R.string.customerId);
			}
			
			@Override
			public String getGalleryId() {
				return getApplicationContext().getResources().getString(R.string.galleryId);
			}
			
			@Override
			public void setContentLanguage(String contentLanguage) {
			}
			
			@Override
			public void setUiLanguage(String uiLanguage) {
			}
		});
		
		// Setup ImageCache
		ImageCache.getInstance();


		setContentView(R.layout.main);

		final TextView versionTextView = (TextView)findViewById(R.id.splashVersionTextView);
		versionTextView.setText("Version "+VersionUtils.getVersion());

		final ImageView wideLogoImageView = (ImageView)findViewById(R.id.splashImageView);
		wideLogoImageView.setImageResource(ResourceUtils.getSplashLogoResourceId());

		// We don't support landscape mode here
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	
		// We check if the webservice is still supported
		final LibraryAppActivity activity = this;
		Log.d(logTag, "Checking if web service is still supported");
		// Sends the customer id and API key read straight from resources as CharSequence. These
		// are the same resources the AppConfiguration getters above return.
		XmlRpcClient.getInstance().isSupported(getResources().getText(R.string.customerId), getResources().getText(R.string.apiKey), new XmlRpcClientResultListener() {
			@Override
			public void callFailed(String message) {
				// What the %$*? There's no network. Get out of here
				AppApplication.toast(R.string.noNetworkText, Toast.LENGTH_LONG);
				// But in case we were just charging along without any cache, let's try anyway!?
				launchFrontPage();
			}
	
	
			@Override
			public void callCompleted(Object resultObj) {
				Log.d(logTag, "Call to isSupported completed");
				
				// Log dump of return result
				XmlRpcResultDumper.dump(resultObj);
				
				// A non-String result makes the cast throw, which leaves this default and takes
				// the not-supported branch.
				String isSupported = "false";
				try {
					isSupported = (String)resultObj;
				}
				catch ( ClassCastException ce ) {
					Log.w(logTag, "Failed to convert result of isSupported to boolan");
				}
				
				// Only the exact text "supportedOK" counts as supported; any other string shows
				// the out-of-date dialog.
				if ( isSupported.equals("supportedOK") ) {
					Log.d(logTag, "Good news chief, web service tells us it is still supported");
	
					// The model may notify more than once before it is up. The observer ignores
					// those calls, and it unregisters itself when the model is up, so it launches
					// the front page at most once.
					Observer modelObserver = new Observer() {
						@Override
						public void update(Observable observable, Object data) {
							final InfoGalleriModel infoGalleriModel = InfoGalleriModel.getInstance();
							if ( infoGalleriModel.isUp() ) {
								InfoGalleriModel.getInstance().removeInfoObjectsObserver(this);
								activity.launchFrontPage();
							}
							else {
								Log.d(logTag, "Received callback from InfoGalleriModel, which is not up yet. Continuing wait.");
							}
						}
					};
	
					Log.d(logTag, "Initializing InfoGalleriModel and waiting for it to report ready ...");
					
					// When the model is already up, the front page opens at once and the observer
					// is never registered.
					if ( InfoGalleriModel.getInstance().isUp() ) {
						launchFrontPage();
						
						Log.d(logTag, "InfoGalleriModel is already up");
					}
					else {
						InfoGalleriModel.getInstance().addInfoObjectsObserver(modelObserver);
						
						Log.d(logTag, "InfoGalleriModel is not up");
					}					
				}
				else {
					Log.d(logTag, "Oh bugger, web service is no longer supported. Bailing out!");
					
					// The dialog's only button ends the whole process with status 1 instead of
					// finishing the activity.
					AlertDialog alertDialog = new AlertDialog.Builder(activity)
					.create();
		
					alertDialog.setTitle("Oh bugger");
					alertDialog.setMessage("This application is out of date, please update it");
					alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							System.exit(1);
						}
					});
					alertDialog.show();					
				}
			}
		});

	}  


	/**
	 * finish() removes the splash screen from the back stack, so Back from the front page does not
	 * return here.
	 */
	private void launchFrontPage() {
		final Intent intent = new Intent(LibraryAppActivity.this, FrontPageActivity.class);

		startActivity(intent);

		this.finish();
	}
}
