/*
 * Keeps one shared login state for the app: the borrower card id, password and save-credentials
 * flag live in the private "authentication" SharedPreferences, while the patron name, preferred
 * branch id, its resolved name and the authenticated flag live in memory on the singleton.
 * authenticate() sends the stored credentials, with the configured customer id and API key, to the
 * backend. On a positive answer it fills the patron fields, then asks ReservationBranchModel for
 * the branch list to turn the branch id into a name before reporting success. Credentials must be
 * stored through the setters before authenticate() is called.
 */
package dk.melnetix.libraryapp.authentication;

import android.content.Context;
import android.content.SharedPreferences;

import dk.melnetix.lib.log.Log;
import dk.melnetix.lib.utils.AppApplication;
import dk.melnetix.lib.utils.AppConfiguration;
import dk.melnetix.lib.xmlrpc.XmlRpcClientResultListener;
import dk.melnetix.lib.xmlrpc.XmlRpcResultDumper;
import dk.melnetix.lib.xmlrpc.XmlRpcResultUtils;
import dk.melnetix.libraryapp.R;
import dk.melnetix.libraryapp.model.ReservationBranch;
import dk.melnetix.libraryapp.model.ReservationBranchModel;
import dk.melnetix.libraryapp.model.ReservationBranchModelListener;
import dk.melnetix.libraryapp.xmlrpc.library.XmlRpcClient;

import java.util.List;
import java.util.Map;

/** 
 * Representation of an authentication. Encapsuslates all data and logic required to authenticate the user against the backend.
 */
public class Authentication {
	/**
	 * Created lazily by getInstance(); the authenticate() callbacks write the patron fields
	 * through this instance.
	 */
	private static Authentication instance;
	protected static final String logTag = "Authentication";
	/**
	 * Branch id from the patron data, null until the first successful authenticate(), and compared
	 * against ReservationBranch ids to find preferredBranchName.
	 */
	private String preferredBranch;
	/**
	 * Stays null until authenticate() finishes its branch lookup; it is empty when the lookup
	 * fails or no branch id matches.
	 */
	private String preferredBranchName;
	private String userName;
	/**
	 * authenticate() sets this true on a positive answer and false when the backend refuses, but a
	 * failed call or a decode error leaves it unchanged.
	 */
	private boolean authenticated = false;

	// Values related to saving credentials to preferences
	private static final String PREF_KEY_SAVE_PREFERENCES = "savePreferences";
	private static final String PREF_KEY_BORROWER_CARD_ID = "borrowerCardId";
	private static final String PREF_KEY_BORROWER_PASSWORD = "borrowerPassword";

	/** 
	 * Get the Authentication instance. Subsequent calls return the previous instance
	 * @return The Authentication instance
	 */
	public static Authentication getInstance() {
		// Every caller shares this one instance and therefore the same in-memory login state.
		if (instance == null) {
			instance = new Authentication();
		}
		return instance;
	}
	
	private SharedPreferences getPrefs() {
		// Every read and write opens the same private preferences file, so the credential getters
		// see what the setters committed.
		return AppApplication.getAppContext().getSharedPreferences("authentication", Context.MODE_PRIVATE);		
	}
	
	private SharedPreferences.Editor getPrefsEditor() {
		return getPrefs().edit();
	}
	
	/**
	 * Perform user authentication. Uses borrower card number and password stored in SharedPreferences. This is done asynchronously.
	 * @param l The AuthenticationListener responding to the result of the user authentication
	 */
	@SuppressWarnings("synthetic-access")
	public void authenticate(final AuthenticationListener l) {
		// The card id and password are read from preferences at call time, so setBorrowerCardId()
		// and setBorrowerPassword() must run first; the outcome arrives later through the
		// listener.
		XmlRpcClient.getInstance().authenticate(AppConfiguration.getInstance().getCustomerId(), AppConfiguration.getInstance().getApiKey(), getBorrowerCardId(), getBorrowerPassword(), new XmlRpcClientResultListener() {
			@Override
			public void callFailed(String message) {
				Log.w(logTag, "Error during call to XML-RPC method authenticate: " + message);
				// The backend message is only logged; the user-facing text is always the generic
				// internal error string.
				l.failed(AppApplication.getAppContext().getResources().getString(R.string.internalErrorText));
			}
			@SuppressWarnings("boxing")
			@Override
			public void callCompleted(Object resultObj) {
				XmlRpcResultDumper.dump(resultObj);
				Log.d(logTag, "Received response from call to authenticate");
				XmlRpcResultDumper.dump(resultObj);
				Map<String, Object> r = XmlRpcResultUtils.unpackStandardResult(resultObj);
				Boolean auth = Boolean.valueOf(false);
				try {
					// A missing "authenticated" key gives null, which takes the refused branch
					// below; a value of another type throws ClassCastException and is reported as
					// an internal error.
					auth = (Boolean)r.get("authenticated");
					if (auth != null && auth) {
						Map<String, Object> data = XmlRpcResultUtils.unpackStruct(r.get("data"));
						Map<String, Object> patronData = XmlRpcResultUtils.unpackStruct(data.get("patron"));
						Authentication.getInstance().preferredBranch = (String)patronData.get("preferredBranch");
						Authentication.getInstance().userName = (String)patronData.get("name");
						authenticated = true;
						// succeeded() is deferred until the branch list has been fetched, so
						// getPreferredBranchName() is already filled in when the listener runs.
						ReservationBranchModel.getInstance().getReservationBranches(new ReservationBranchModelListener() {							
							@Override
							public void getReservationBranchesFailure(String message) {
								Log.w(logTag, "Failed to retrieve branch names");
								preferredBranchName = "";
								l.succeeded(); // Might as well proceed with empty branch name if we couldn't get the branch names
							}
							
							@Override
							public void getReservationBranchesResult(List<ReservationBranch> rbs) {
								preferredBranchName = "";
								// Every branch is checked and, if several share the id, the last
								// one's name wins; for example preferredBranch "a" with branches
								// a→Main and b→North gives "Main".
								for (ReservationBranch reservationBranch : rbs) {
									if (reservationBranch.getId().equals(preferredBranch)) {
										preferredBranchName = reservationBranch.getName();
									}
								}
								l.succeeded();
							}
						});
					} else {
						// Reached both when the backend answers false and when the key is absent.
						authenticated = false;
						l.failed(AppApplication.getAppContext().getResources().getString(R.string.failedToLogOnText));
					}
				} catch (ClassCastException e) {
					Log.e(logTag, "Failed to decode result from call to authenticate: " + e.getMessage());
					e.printStackTrace();
					l.failed(AppApplication.getAppContext().getResources().getString(R.string.internalErrorText));
				}
			}
		});				
	}
	
	/**
	 * Obtain the user name as read from the 'patron' field from the 'data' field in the response to the authentiate call
	 * @return The user name
	 */
	public String getUserName() {
		return userName;
	}
	
	/** 
	 * Obtain the cached preferred branch (as read from the 'patron' field from the 'data' field in the response to the authenticate call).
	 * @return The preferred branch
	 */
	public String getPreferredBranch() {
		return preferredBranch;
	}
	
	/** 
	 * Obtain the preferred branch name.
	 * Detects the preferred branch name from the list of reservation branch names.
	 * Do not confuse this with the getPreferredBranch() method that returns just the ID of the branch.
	 * @return The preferred branch name
	 */
	public String getPreferredBranchName() {
		return preferredBranchName;
	}
	
	/**
	 * Determine whether to save the authentication credentials.
	 * @return Whether to save the authentication credentials. 
	 */
	public boolean savingCredentials() {
		// Defaults to true when the flag has never been written.
		return getPrefs().getBoolean(PREF_KEY_SAVE_PREFERENCES, true);		
	}
	
	/**
	 * Set whether to save borrower card number and password.
	 * @param value True if borrower card number and password should be saved, false if they shouldn't
	 */
	public void setSaveCredentials(boolean value) {
		SharedPreferences.Editor editor = getPrefsEditor();
		editor.putBoolean(PREF_KEY_SAVE_PREFERENCES, value);
		// commit() writes synchronously, so the value is persisted before this method returns.
		editor.commit();
	}
	
	/**
	 * Set borrower card id
	 * @param id Borrower card id (aka library card number)
	 */
	public void setBorrowerCardId(String id) {
		SharedPreferences.Editor editor = getPrefsEditor();
		editor.putString(PREF_KEY_BORROWER_CARD_ID, id);
		editor.commit();
	}

	/**
	 * Get borrower card id
	 * @return Borrower card id
	 */
	public String getBorrowerCardId() {
		// Returns an empty string when no card id has been stored.
		return getPrefs().getString(PREF_KEY_BORROWER_CARD_ID, "");		
	}

	/**
	 * Set borrower card PIN
	 * @param password Borrower card PIN
	 */
	public void setBorrowerPassword(String password) {
		SharedPreferences.Editor editor = getPrefsEditor();
		editor.putString(PREF_KEY_BORROWER_PASSWORD, password);
		editor.commit();
	}

	/**
	 * Get borrower card PIN
	 * @return The borrower card PIN
	 */
	public String getBorrowerPassword() {
		return getPrefs().getString(PREF_KEY_BORROWER_PASSWORD, "");		
	}

	/**
	 * Determine if the Authentication holds a valid authenticated credential
	 * @return True if the object is authenticated, false if it is not
	 */
	public boolean isAuthenticated() {
		return authenticated;
	}

	/**
	 * Update the authentication status.
	 * @param authenticated True if the Authentication is preauthenticated, or false if not
	 */
	public void setAuthenticated(boolean authenticated) {
		// Only the flag changes; userName and the branch fields keep whatever the last successful
		// authenticate() stored.
		this.authenticated = authenticated;
	}
}
