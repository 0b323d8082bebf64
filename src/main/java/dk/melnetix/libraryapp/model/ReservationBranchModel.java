/*
 * Fetches the reservation branch list from the backend with the configured customer id and API
 * key. It hands the list to a listener as ReservationBranch objects, one per entry in the reply's
 * data.branches struct, with the struct key as the id and its string value as the name. The last
 * fetched list is kept on the singleton, but reservationBranchCacheOk() always returns false, so
 * every call goes to the backend.
 */
package dk.melnetix.libraryapp.model;

import dk.melnetix.lib.utils.AppConfiguration;
import dk.melnetix.lib.xmlrpc.XmlRpcClientResultListener;
import dk.melnetix.lib.xmlrpc.XmlRpcResultDumper;
import dk.melnetix.lib.xmlrpc.XmlRpcResultUtils;
import dk.melnetix.libraryapp.xmlrpc.library.XmlRpcClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReservationBranchModel {
	private static ReservationBranchModel instance = null;
	private List<ReservationBranch> reservationBranches = new ArrayList<ReservationBranch>();	

	public static ReservationBranchModel getInstance() {
		if (instance == null) {
			instance = new ReservationBranchModel();
		}
		return instance;
	}
	
	private boolean reservationBranchCacheOk() {
		return false;
	}
	
	private ReservationBranchModel() {
	}
	
	/**
	 * Obtain reservation branches (asynchronously)
	 * @param l The ReservationBranchModelListener that gets notified on success or failure
	 */
	@SuppressWarnings("synthetic-access")
	public void getReservationBranches(final ReservationBranchModelListener l) {
		if (!reservationBranchCacheOk()) {
			XmlRpcClient.getInstance().getReservationBranches(AppConfiguration.getInstance().getCustomerId(), AppConfiguration.getInstance().getApiKey(), new XmlRpcClientResultListener() {					
				@Override
				public void callFailed(String message) {
					l.getReservationBranchesFailure(message);
				}				
				@Override
				public void callCompleted(Object resultObj) {
					XmlRpcResultDumper.dump(resultObj);
					Map<String, Object> r = XmlRpcResultUtils.unpackStandardResult(resultObj);
					Map<String, Object> d = XmlRpcResultUtils.unpackStruct(r.get("data"));
					// Each key of the branches struct becomes a branch id and its value, cast to
					// String, the name; a non-string value throws ClassCastException.
					Map<String, Object> branches = XmlRpcResultUtils.unpackStruct(d.get("branches"));
					List<ReservationBranch> rbs = new ArrayList<ReservationBranch>();
					for (String key : branches.keySet()) {
						ReservationBranch rb = new ReservationBranch();
						rb.setId(key);
						rb.setName((String)branches.get(key));
						rbs.add(rb);						
					}
					// The new list replaces the stored one before the listener runs, so the
					// listener receives the same list object the model keeps.
					ReservationBranchModel.this.reservationBranches = rbs;
					l.getReservationBranchesResult(reservationBranches);
				}
			});
		}
	}
}
