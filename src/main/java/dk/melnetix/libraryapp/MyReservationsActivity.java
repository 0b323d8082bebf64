/*
 * Shows the user's reservations through a MyReservationsAdapter and deletes the checked ones over
 * XML-RPC. onCreate fills in the user name, shows a progress dialog and starts the adapter, whose
 * chunk callbacks dismiss it. Checkbox clicks update the adapter's selection and enable the
 * confirm button only while something is selected. Confirming maps the selected row indices to
 * reservation ids, sends them for removal and resets the adapter when the call completes.
 */
package dk.melnetix.libraryapp;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dk.melnetix.lib.log.Log;
import dk.melnetix.lib.utils.AppApplication;
import dk.melnetix.lib.utils.AppConfiguration;
import dk.melnetix.lib.xmlrpc.XmlRpcClientResultListener;
import dk.melnetix.lib.xmlrpc.XmlRpcResultDumper;
import dk.melnetix.libraryapp.activityutils.LibraryAppActivity;
import dk.melnetix.libraryapp.adapters.AdapterStateListener;
import dk.melnetix.libraryapp.adapters.MyReservationsAdapter;
import dk.melnetix.libraryapp.authentication.Authentication;
import dk.melnetix.libraryapp.model.Reservation;
import dk.melnetix.libraryapp.xmlrpc.library.XmlRpcClient;

import java.util.Iterator;
import java.util.Set;

public class MyReservationsActivity extends LibraryAppActivity implements AdapterStateListener {
	
	protected static final String logTag = "MyReservationsActivity";
	private MyReservationsAdapter adapter;
	/**
	 * Shared by the initial load and the deletion request; each overwrites it with a newly shown
	 * dialog.
	 */
	private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myreservations);
        
        adapter = new MyReservationsAdapter(this);
        adapter.addAdapterSizeListener(this);
        
        ListView lv = (ListView) findViewById(R.id.myReservationsListView);        
        lv.setAdapter(adapter);
        
        TextView tv = (TextView) findViewById(R.id.myReservationsUserNameTextView);
        tv.setText(Authentication.getInstance().getUserName());
        
        // Shown before init() so the chunk callbacks that dismiss it find the field set.
        progressDialog = ProgressDialog.show(this, getString(R.string.myReservationsProgressTitleText), getString(R.string.myReservationsProgressBodyText), true);
        adapter.init();
    }
    
    public void onSelectedCheckboxClicked(View v) {
    	Log.d(logTag, "Checkbox clicked");
    	CheckBox cb = (CheckBox) v;
    	// Update adapter and thereby the ListView
    	adapter.setSelected((Integer)v.getTag(), cb.isChecked());
    	// If we have selected one or more reservations make the confirm button available
    	Button b = (Button) findViewById(R.id.myReservationsConfirmImageButton);
    	// With no selection the button is disabled, so it cannot send an empty deletion request.
    	b.setEnabled(adapter.getSelectedCount() > 0);
    }
    
    public void onConfirmButtonClicked(View v) {
    	// Get all selected elements, for each fetch their reservationId
    	Set<Integer> selectedReservations = adapter.getSelected();
    	// The id array is sized from the set and filled in the set's iteration order; each index
    	// is expected to map to a Reservation at that adapter position.
    	String[] reservationIdsArr = new String[selectedReservations.size()];
    	Integer idx;
    	Iterator<Integer> it = selectedReservations.iterator();
    	int i = 0;
    	while (it.hasNext()) {
			idx = it.next();
			Reservation reservation = (Reservation) adapter.getItem(idx);
			reservationIdsArr[i++] = reservation.getReservationId();
		}
    	// Send reservations to library for deletion
    	this.progressDialog = ProgressDialog.show(this,
    									getString(R.string.myReservationsDeletingReservationsHeadline),
    									getString(R.string.myReservationsDeletingReservationsText), true);
    	XmlRpcClient.getInstance().removeReservations(AppConfiguration.getInstance().getCustomerId(),
    							      AppConfiguration.getInstance().getApiKey(),
    							      reservationIdsArr,
    							      new XmlRpcClientResultListener() {
										
										public void callFailed(String errorMessage) {
											progressDialog.dismiss();
											Log.e(logTag, "Failed to remove reservations");
											// The server's error text is shown to the user as it
											// is, and the list and selection stay unchanged.
											AppApplication.toast(errorMessage, Toast.LENGTH_LONG);
										}
										
										public void callCompleted(Object returnedObject) {
											// This callback does not dismiss the dialog; in this
											// class only chunkLoaded and chunkLoadFailed do.
											XmlRpcResultDumper.dump(returnedObject);
											
											Log.d(logTag, "Successfully removed reservations");
											
											adapter.reset();
										}
									});
    }
    
    public void onOkButtonClicked(View v) {

    	// The tapped OK view is removed from layout and the confirm button takes its place.
    	v.setVisibility(View.GONE);
    	findViewById(R.id.myReservationsConfirmImageButton).setVisibility(View.VISIBLE);
    	Log.d(logTag, "Ok button clicked");
    }

	public void dataSetSizeChanged(int length) {
		// Unlike the chunk callbacks, the size callback leaves the dialog alone and only rewrites
		// the heading, e.g. " (3)" appended for three reservations.
		TextView tv = (TextView) findViewById(R.id.myReservationsReservationsTextView);
    	String reservationsText = getResources().getString(R.string.myReservationsReservations);
    	reservationsText += " (" + length+ ")";
    	tv.setText(reservationsText);
	}

	public void chunkLoaded(int completeLength, int chunkLength) {
		progressDialog.dismiss();
	}

	public void chunkLoadFailed(int completeLength, int chunkLength,
			String errorMessage) {
		progressDialog.dismiss();
		// chunkLoadFailedText is a format string with one slot, filled with the error message.
		AppApplication.toast(String.format(getString(R.string.chunkLoadFailedText), errorMessage), Toast.LENGTH_SHORT);
	}
}
