/*
 * Supplies the list of libraries to a listener, answering from memory when the cached list is
 * under 30 minutes old and otherwise asking the backend with the configured customer id and API
 * key. The reply is a struct keyed by library id. Each entry is converted with Library.fromMap(),
 * entries that fail conversion are logged and skipped, and the rest are sorted with
 * Library.compareTo() before reaching the listener.
 */
package dk.melnetix.libraryapp.model;

import android.widget.Toast;

import dk.melnetix.lib.log.Log;
import dk.melnetix.lib.utils.AppApplication;
import dk.melnetix.lib.utils.AppConfiguration;
import dk.melnetix.lib.xmlrpc.XmlRpcClientResultListener;
import dk.melnetix.lib.xmlrpc.XmlRpcResultDumper;
import dk.melnetix.lib.xmlrpc.XmlRpcResultUtils;
import dk.melnetix.libraryapp.R;
import dk.melnetix.libraryapp.xmlrpc.library.XmlRpcClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/**
 * Class that handles loading library list locally and from cache 
 */
public class LibraryModel {
	private static LibraryModel instance = null;
	private static final String logTag = "LibraryModel";
	private List<Library> libraries;
	/**
	 * Starts at the epoch, so the cache check fails and the first getLibraries() call always goes
	 * to the backend.
	 */
	private Date lastLibraryCacheUpdateTime;
	
	/**
	 * Obtain a LibraryModel instance. Repeated calls return the previously instantiated instance.
	 * @return The LibraryModel instance
	 */
	public static LibraryModel getInstance() {
		if (instance == null) {
			instance = new LibraryModel();
		}
		return instance;
	}

	private LibraryModel() {
		lastLibraryCacheUpdateTime = new Date(0);
		libraries = new ArrayList<Library>();
	}
	
	private boolean librariesCacheOk() {
		Calendar cal = new GregorianCalendar();
		// The cutoff is now minus 30 minutes; before() is strict, so an update time exactly at the
		// cutoff still counts as fresh.
		cal.add(Calendar.MINUTE, -30);
		Date maxCacheAgeTime = cal.getTime(); // Max 30 minutes ago
		return (libraries != null) && !lastLibraryCacheUpdateTime.before(maxCacheAgeTime);
	}
	
	/**
	 * Perform library list loading. This will load from the local cache if possible, or from the live backend otherwise. Loading is done asynchronously.
	 */
	@SuppressWarnings("synthetic-access")
	public void getLibraries(final LibraryModelListener l) {
		if (librariesCacheOk()) { // Return from cache
			// On this path the listener is called synchronously before getLibraries() returns; on
			// the backend path it is called later.
			l.getLibrariesResult(libraries);
		} else { // Otherwise query/reload from backend
			XmlRpcClient.getInstance().getLibraryListData(AppConfiguration.getInstance().getCustomerId(), AppConfiguration.getInstance().getApiKey(), new XmlRpcClientResultListener() {
				@Override
				public void callFailed(String message) {
					Log.e(logTag,	"Failed to retrieve libary list data: " + message);
					// The user sees a toast here on top of the listener's failure callback.
					AppApplication.toast(R.string.failedToRetrieveLibraryListText, Toast.LENGTH_LONG);
					l.getLibrariesFailure(message);
				}
				
				@Override
				public void callCompleted(Object result) {
					XmlRpcResultDumper.dump(result);
					Map<String, Object> d = XmlRpcResultUtils.unpackStandardResult(result);
					Map<String, Object> dataMap = XmlRpcResultUtils.unpackStruct(d.get("data"));
					if (dataMap != null) {
						List<Library> ls = new ArrayList<Library>();
						for (String libraryId : dataMap.keySet()) {
							Map<String, Object> libraryMap = XmlRpcResultUtils.unpackStruct(dataMap.get(libraryId));
							if (libraryMap != null) {
								// This local l shadows the listener only inside the loop body;
								// after the loop, l is the LibraryModelListener again.
								Library l = Library.fromMap(libraryMap);
								if (l != null) {
									ls.add(l);
									Log.d(logTag, "Found library: " + l.getName());
								} else {
									Log.d(logTag, "Failed to create Library object from map for library with id " + libraryId);
								}
							} else { 
								Log.d(logTag, "Failed to unpack library data for library with id " + libraryId);
							}
						}
						// Null priorities go first, then libraries by descending priority.
						Collections.sort(ls);
						l.getLibrariesResult(ls);
					} else {
						Log.d(logTag, "Failed to unpack library list object");
						l.getLibrariesFailure("Failed to retrieve library list");
					}
				}
			});
		}
	}
}
