/*
 * Base class for receiving results of asynchronous model requests: loans, reservations, libraries
 * and opening hours each get a result callback and a failure callback. Every default
 * implementation throws a RuntimeException. A subclass therefore overrides only the pair for the
 * requests it makes, and any callback it did not override throws when invoked.
 */
package dk.melnetix.libraryapp.model;

import java.util.List;
import java.util.Map;

/**
 * Listener interface for receiving events from the LibraryModel class 
 */
public abstract class LibraryModelListener {
	/**
	 * Callback that gets invoked when loans have been successfully retrieved from the backend
	 * @param loans List of Loan objects (will be empty, but not null, if no loans are found)
	 * @param offset Offset from the request to getLoans
	 * @param count Count from the request to getLoans
	 * @param resultCount  Number of loans in entire result set
	 */
	public void getLoansResult(List<Loan> loans, int offset, int count, int resultCount) {
		// Reached only when a subclass starts a loans request without overriding this method.
		throw new RuntimeException("Subclass failed to override getLoansResult() and called getLoans()");
	}
	/** 
	 * Callback that gets invoked when loans cannot be retrieved
	 * @param message Error message descibring the failure
	 */
	public void getLoansFailure(String message) {
		throw new RuntimeException("Subclass failed to override getLoansFailure() and called getLoans()");		
	}
	/** 
	 * Callback that gets invoked when reservations have successfully been retrieved from the backend
	 * @param reservations List of Reservation objects (will be empty, but not null, if no reservations are found)
	 * @param offset Offset from the request to getReservations
	 * @param count Count from the request to getReservations
	 * @param totalCount Number of reservations in entire result set 
	 */
	public void getReservationsResult(List<Reservation> reservations, int offset, int count, int totalCount) {
		throw new RuntimeException("Subclass failed to override getReservationsResult() and called getReservations()");
	}
	/** 
	 * Callback that gets invoked when reservations cannot be retrieved
	 * @param message Error message descibring the failure
	 */
	public void getReservationsFailure(String message) {
		throw new RuntimeException("Subclass failed to override getReservationsFailure() and called getReservations()");		
	}
	/** 
	 * Callback that gets invoked when libraries cannot be retrieved
	 * @param message Error message descibring the failure
	 */
	public void getLibrariesFailure(String message) {
		// LibraryModel also calls this when the backend reply has no data struct, not only on
		// transport errors.
		throw new RuntimeException("Subclass failed to override getLibrariesFailure() and called getLibraries()");		
	}
	/** 
	 * Callback that gets invoked when libraries have successfully been retrieved from the backend
	 * @param libraries List of Library objects
	 */
	public void getLibrariesResult(List<Library> libraries) {
		// LibraryModel.getLibraries() calls this from both its cache path and its backend path, so
		// any listener passed there must override it together with getLibrariesFailure().
		throw new RuntimeException("Subclass failed to override getLibrariesResult() and called getLibraries()");
	}
	/** 
	 * Callback that gets invoked in case opening hours cannot be retrieved
	 * @param message Error message descibring the failure
	 */
	public void getOpeningHoursFailure(String message) {
		throw new RuntimeException("Subclass failed to override getOpeningHoursFailure and called getOpeningHours()");				
	}
	/**
	 * Callback that gets invoked when opening hours have successfully been retrieved from the backend
	 * @param openingHours Map of opening hours
	 */
	public void getOpeningHoursResult(Map<String, String> openingHours) {
		// Opening hours arrive as a plain String-to-String map.
		throw new RuntimeException("Subclass failed to override getOpeningHoursResult and called getOpeningHours()");						
	}
}
