package dk.melnetix.libraryapp.model;

import java.util.List;

/** 
 * Event listener callback interface for listening to events from the ReservationBranchModel class.
 */
public interface ReservationBranchModelListener {
	/**
	 * Callback that gets invoked when the request to obtain a list of reservation branches has failed
	 * @param message Error message describing the problem
	 */
	public void getReservationBranchesFailure(String message);
		
	/** 
	 * Callback that gets invoked when result data from the request to obtain a list of reservation branches is successfully in
	 * @param rbs The list of ReservationBranch instances
	 */
	public void getReservationBranchesResult(List<ReservationBranch> rbs);
}
