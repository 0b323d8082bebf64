/*
 * Receives the asynchronous outcome of Authentication.authenticate(); failed() carries text taken
 * from the app's string resources.
 */
package dk.melnetix.libraryapp.authentication;

public interface AuthenticationListener {
	/** Callback that gets invoked when authentication succeeded*/
	public void succeeded();
	/** Callback that gets invoked when authentication failed
	 * @param message Error message describing what went wrong (ready to display to user when necessary) */
	public void failed(String message);
}
