/*
 * Process-wide, lazily created cache from cover ids to cover URLs. getCoverUrl splits the
 * requested ids into cached and missing ones and reports the cached ones to the listener at once.
 * It then asks the web service for all missing ids in one XmlRpcClient call. Each non-empty URL in
 * the reply is stored in coverUrls and passed to the listener in a later, second callback. A
 * listener can therefore be called once for cached ids, again for fetched ids, or not at all. A
 * failed call only logs and shows a toast; the listener is not told.
 */
package dk.melnetix.libraryapp.net;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CoverUrlCache {
	protected static final String logTag = "CoverUrlCache";

	private static CoverUrlCache instance;

	/**
	 * Holds only non-empty URLs, so an id the service answered empty or not at all stays uncached
	 * and is asked for again on the next request.
	 */
	private Map<String, String> coverUrls = new HashMap<String, String>();

	public final static CoverUrlCache getInstance() {
		if (instance == null) {
			instance = new CoverUrlCache();
		}

		return instance;
	}

	private CoverUrlCache() {
		// Only allow instantiation through singleton manager
	}

	public boolean hasCache(String identifier) {
		return coverUrls.containsKey(identifier);
	}

	/**
	 * Null values are never stored, so null here means the id has not been cached.
	 */
	public String getCoverUrlSync(String coverId) {
		if (hasCache(coverId)) {
			return coverUrls.get(coverId);
		}

		return null;
	}

	public void getCoverUrl(final Set<String> coverIds, final CoverUrlCacheListener l) {
									
		//check for cached entries
		final List<String> missingCoverIds = new ArrayList<String>();
		Map<String, String> localResult = new HashMap<String, String>();
		for(String coverId : coverIds) {
			if (!hasCache(coverId)) {
				missingCoverIds.add(coverId);
			} else {
				localResult.put(coverId, coverUrls.get(coverId));
			}
		}

		// Cached URLs are delivered synchronously before the remote call starts. For example, for
		// ids {a, b} with only a cached, the listener gets {a=url} now and, if the service answers
		// for b, {b=url} later.
		if (localResult.size() > 0) {
			l.gotCoverUrls(localResult);
		}
		
		String[] missingCoverIdsArr = new String[missingCoverIds.size()];
		missingCoverIds.toArray(missingCoverIdsArr);
		
		//get the cover url from the web service
		if (missingCoverIds.size() > 0) {
			XmlRpcClient xmlRpcClient = XmlRpcClient.getInstance();
			xmlRpcClient.getCoverUrl(AppConfiguration.getInstance()
					.getCustomerId(), AppConfiguration.getInstance()
					.getApiKey(), missingCoverIdsArr,
					new XmlRpcClientResultListener() {

						public void callFailed(String message) {
							Log.w(logTag,
									"Failed to retrieve cover URL from web service: "
											+ message);
							AppApplication.toast(
									R.string.failedToRetrieveCoverUrlsText,
									Toast.LENGTH_LONG);
						}

						public void callCompleted(Object resultObj) {
							XmlRpcResultDumper.dump(resultObj);

							// unpack result
							Map<String, Object> result = XmlRpcResultUtils
									.unpackStandardResult(resultObj);
							// A reply that cannot be unpacked, or one without a "result" flag,
							// goes through callFailed and gets the same toast as a transport
							// failure.
							Boolean resultResult = result == null ? null : (Boolean) result
									.get("result");

							if (resultResult == null) {
								callFailed("Unable to unpack result");
							} else if (resultResult) {
								Map<String, Object> resultData = XmlRpcResultUtils
										.unpackStruct(result.get("data"));
								if (resultData != null) {
									Map<String, String> newIdentifiersToUrls = new HashMap<String, String>();
									for (String identifier : resultData.keySet()) {
										// Assumes each value in the data struct is a string;
										// another type throws ClassCastException.
										String url = (String) resultData
												.get(identifier);
										if (url != null) {
											if (!url.equals("")) {
												newIdentifiersToUrls.put(
														identifier, url);
												Log.d(logTag,
														"Caching cover URL "
																+ url
																+ " for identifier "
																+ identifier);
												coverUrls.put(identifier, url);
											} else {
												Log
														.w(logTag,
																"Empty Cover URL received");
											}
										} else {
											Log.w(logTag,
													"No entry for identifier "
															+ identifier);

										}
									}
									if (newIdentifiersToUrls.size() > 0) {
										l.gotCoverUrls(newIdentifiersToUrls);
									} else {
										Log
												.w(logTag,
														"No URLs in response to getCoverUrl");
									}
								} else {
									Log.w(logTag,
											"Unable to parse data as struct");
								}
							} else {
								// A false result only logs the service message: there is no toast
								// and no listener call.
								Log.e(logTag, "Failed to retrieve cover URL: "
												+ result.get("message"));
							}
						}
					});
		}
	}
}
