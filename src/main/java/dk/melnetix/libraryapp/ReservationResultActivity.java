/*
 * Shows a confirmation screen for reserving one item, received as a Reservation in the
 * "reservation" extra, with the pickup branch name taken from Authentication. If no preferred
 * branch is set, a dialog that cannot be cancelled is shown, and its OK button opens the website
 * and closes the activity. The OK button sends the reservation through XmlRpcClient with the
 * customer id and API key from AppConfiguration. Both buttons are disabled and a progress bar is
 * shown until one of the callbacks runs. A true "result" in the reply closes the screen with a
 * success toast. A false result or a failed call leaves it open with a failure toast.
 */
package dk.melnetix.libraryapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import dk.melnetix.lib.log.Log;
import dk.melnetix.lib.utils.AppApplication;
import dk.melnetix.lib.utils.AppConfiguration;
import dk.melnetix.lib.xmlrpc.XmlRpcClientResultListener;
import dk.melnetix.lib.xmlrpc.XmlRpcResultDumper;
import dk.melnetix.lib.xmlrpc.XmlRpcResultUtils;
import dk.melnetix.libraryapp.authentication.Authentication;
import dk.melnetix.libraryapp.model.Reservation;
import dk.melnetix.libraryapp.xmlrpc.library.XmlRpcClient;

import java.util.Map;

public class ReservationResultActivity extends Activity {

	// Log tag
	private final static String logTag = "ReservationResultActivity";

	// Extra field identifiers
	public static final String EXTRAS_KEY_RESERVATION = "reservation";

	// Dialog identifiers
	private static final int DIALOG_MISSING_PREFERRED_BRANCH = 1;

	// Reservation data
	private Reservation reservation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A null branch and an empty branch are both treated as missing.
		if (Authentication.getInstance().getPreferredBranch() == null
				|| "".equals(Authentication.getInstance().getPreferredBranch())) {
			showDialog(DIALOG_MISSING_PREFERRED_BRANCH);
		}

		setContentView(R.layout.reservationresult);

		// Prepare static texts
		String branchNameText = new StringBuilder(
				getString(R.string.reservationResultForPickupAtText)).append(
				" ")
				.append(Authentication.getInstance().getPreferredBranchName())
				.toString();

		// Get views
		TextView branchTextView = (TextView) findViewById(R.id.reservationResultPickupBranchStaticTextView);
		TextView titleTextView = (TextView) findViewById(R.id.reservationResultTitleTextView);

		// Extract reservation from the activity extra data
		Intent i = getIntent();
		// The reservation is kept in a field because onOkButtonClicked reads its id and title
		// later.
		reservation = (Reservation) i.getExtras().get(
				EXTRAS_KEY_RESERVATION);

		// Populate the UI
		branchTextView.setText(branchNameText);
		titleTextView.setText(reservation.getTitle());
	}

	/**
	 * The dialog id is not checked; DIALOG_MISSING_PREFERRED_BRANCH is the only id this activity
	 * requests.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String text = getString(R.string.unableToReserveDueToMissingPreferredBranchText);
		// The $URL$ placeholder in the message text is replaced by the websiteUrl string, so the
		// message names the same site the button opens.
		text = text.replace("$URL$", getString(R.string.websiteUrl));

		builder.setMessage(text);
		// With cancelling turned off, the OK button is the only way to dismiss the dialog, and it
		// also finishes the activity.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.okButtonText,
				new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("http://"
								+ getString(R.string.websiteUrl)));
						startActivity(i);
						finish();
					}
				});

		return builder.create();
	}

	public void onOkButtonClicked(final View v) {
		Log.d(logTag,
				"Reserving item with reservation id "
						+ reservation.getReservationId());

		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.reservationResultProgressBar);
		final Button cancelButton = (Button) findViewById(R.id.reservationResultCancelButton);
		// Both buttons stay disabled while the call runs, so no second request or cancel can
		// start. Each callback enables them again.
		cancelButton.setEnabled(false);
		v.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);
		XmlRpcClient.getInstance().addReservation(
				AppConfiguration.getInstance().getCustomerId(),
				AppConfiguration.getInstance().getApiKey(),
				reservation.getReservationId(),
				Authentication.getInstance().getPreferredBranch(),
				new XmlRpcClientResultListener() {

					@Override
					public void callFailed(String message) {
						Log.e(logTag, "Failed to reserve item: " + message);
						cancelButton.setEnabled(true);
						v.setEnabled(true);
						progressBar.setVisibility(View.GONE);
						AppApplication.toast(R.string.failedToReserveText,
								Toast.LENGTH_LONG);
					}

					@Override
					public void callCompleted(Object resultObj) {
						XmlRpcResultDumper.dump(resultObj);
						// The standard result is unpacked into a map, and its "result" and
						// "message" entries are read below.
						Map<String, Object> result = XmlRpcResultUtils
								.unpackStandardResult(resultObj);
						
						Boolean b = (Boolean)result.get("result");
						String message = (String)result.get("message");
						
						cancelButton.setEnabled(true);
						v.setEnabled(true);
						progressBar.setVisibility(View.GONE);
						
						// On success the screen closes. Otherwise it stays open with the buttons
						// enabled again, so the user can retry or cancel.
						if (b) {
							AppApplication.toast(R.string.successfullyReservedText, 
									Toast.LENGTH_LONG);
							finish();
						} else {
							Log.e(logTag, "Failed to reserve material with id " + reservation.getReservationId() +
									" and title " + reservation.getTitle() + ": " + message);
							AppApplication.toast(R.string.failedToReserveText,
									Toast.LENGTH_LONG);
						}
					}
				});
	}

	/**
	 * Cancelling closes the screen without sending any request.
	 */
	public void onCancelButtonClicked(View v) {
		finish();
	}
}
