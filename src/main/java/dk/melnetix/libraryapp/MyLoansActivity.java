/*
 * Lists the user's loans through a LoansAdapter and renews either the checked loans or all loans
 * over XML-RPC. onCreate wires the adapter, shows a progress dialog and starts loading; the
 * adapter reports back through the AdapterStateListener callbacks, which dismiss or hide the
 * shared progressDialog field and update the count heading. Checkbox clicks keep the adapter's
 * selection and the renew button's label in step. The renew button sends either the selected-ids
 * call or the renew-all call, and one listener answers both by clearing the per-row renewing
 * flags, summarising the outcome in a toast and resetting the adapter.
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
import dk.melnetix.lib.utils.AppConfiguration;
import dk.melnetix.lib.xmlrpc.XmlRpcClientResultListener;
import dk.melnetix.lib.xmlrpc.XmlRpcResultDumper;
import dk.melnetix.lib.xmlrpc.XmlRpcResultUtils;
import dk.melnetix.libraryapp.activityutils.LibraryAppActivity;
import dk.melnetix.libraryapp.adapters.AdapterStateListener;
import dk.melnetix.libraryapp.adapters.LoansAdapter;
import dk.melnetix.libraryapp.authentication.Authentication;
import dk.melnetix.libraryapp.model.Loan;
import dk.melnetix.libraryapp.xmlrpc.library.XmlRpcClient;

import java.util.Map;

public class MyLoansActivity extends LibraryAppActivity implements AdapterStateListener {
	
	protected static final String logTag = "MyLoansActivity";
	/**
	 * Holds the loans together with each row's selected and renewing flags, all addressed by row
	 * index.
	 */
	private LoansAdapter loanAdapter;
	/**
	 * Reassigned for every load or renewal, so the callbacks always act on the most recently shown
	 * dialog.
	 */
	private ProgressDialog progressDialog;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myloans);
        
        loanAdapter = new LoansAdapter(this);
        loanAdapter.addAdapterSizeListener(this);
                
        ListView lv = (ListView) findViewById(R.id.myLoansMyLoansListView);
        lv.setAdapter(loanAdapter);
        
        // The dialog is shown before init() so the adapter callbacks that dismiss or hide it find
        // the field already set.
        progressDialog = ProgressDialog.show(this, getString(R.string.myLoansProgressTitleText), getString(R.string.myLoansProgressBodyText), true);
		loanAdapter.init();
		
		TextView tv = (TextView) findViewById(R.id.myLoansUserName);
		tv.setText(Authentication.getInstance().getUserName());
    }
    
    public void onRenewAllButtonClicked(View v) {
    	// One listener serves both the selected-loans and the renew-all requests below, so its
    	// messages and cleanup do not depend on which request was sent.
    	XmlRpcClientResultListener listener = new XmlRpcClientResultListener() {
			
			public void callFailed(String errorMessage) {
				progressDialog.dismiss();
	    		Log.e(logTag, "Failed to renew all loans: " + errorMessage);
	    		Toast.makeText(MyLoansActivity.this, "Der opstod en fejl ved fornyelse af l\u00e5n", Toast.LENGTH_LONG).show();
	    		// Delete all progress indicators
				for (int i=0;i<loanAdapter.getCount();i++) {
					loanAdapter.setIsRenewing(i, false);
				}
			}
			
			public void callCompleted(Object returnedObject) {
				progressDialog.dismiss();
				XmlRpcResultDumper.dump(returnedObject);
				
    			// The standard result carries an overall "result" flag and a "data" struct whose
    			// values are per-loan structs with their own "result" flag; only those per-loan
    			// flags are counted.
    			Map<String, Object> result = XmlRpcResultUtils.unpackStandardResult(returnedObject);
    			Boolean resultSuccess = (Boolean) result.get("result");
    			Map<String, Object> resultData = XmlRpcResultUtils.unpackStruct(result.get("data"));
    			
    			// Delete all progress indicators
				for (int i=0;i<loanAdapter.getCount();i++) {
					loanAdapter.setIsRenewing(i, false);
				}
				
				// Example of the tally: three loans renewed and one refused gives success 3 and
				// failure 1, so the third branch reports "3 af dine 4 lån blev fornyet"; 1 and 0
				// picks the single-loan message, 0 and 2 the none-renewed message.
				if (resultSuccess) {
					
					int success = 0, failure = 0;
			    	for (String key : resultData.keySet()) {
			    		// Check success and failure
			    		Map<String, Object> individualResult = XmlRpcResultUtils.unpackStruct(resultData.get(key));
			    		Boolean individualResultSuccess = (Boolean) individualResult.get("result");
			    		if (individualResultSuccess)
			    			success++;
			    		else
			    			failure++;
			    		
			    	}
			    	
			    	String message;
			    	if (failure == 0) {
			    		if (success == 1)
			    			message = "Dit l\u00e5n blev fornyet";
			    		else
			    			message = "De valgte l\u00e5n blev fornyet";
			    	} else if (success == 0) {
			    		message = "Ingen af dine l\u00e5n kunne fornys";
			    	} else {
			    		message = String.valueOf(success) + " af dine " + String.valueOf((success + failure)) + " l\u00e5n blev fornyet";
			    	}
			    	
			    	// The adapter is reset only after an overall success; an overall failure
			    	// leaves the list as it was.
			    	Toast.makeText(MyLoansActivity.this, message, Toast.LENGTH_LONG).show();
			    	
			    	// Refresh adapter
			    	loanAdapter.reset();
				} else {
					Toast.makeText(MyLoansActivity.this, "Der var ingen l\u00e5n der kunne fornys.", Toast.LENGTH_LONG).show();
				}
				
			}
		};
    	
    	// If selected set not empty, get the selected ids and send only these
		if (loanAdapter.getSelectedCount() > 0) {

			// Selected row indices are turned into loan ids in the set's iteration order; each
			// index must still be a valid adapter position.
			String[] loanIds = new String[loanAdapter.getSelectedCount()];
			Object[] selectedIndicesObjs = loanAdapter.getSelectedIndices().toArray();
			for (int i=0;i<selectedIndicesObjs.length;i++) {
				Integer selectedIndex = (Integer) selectedIndicesObjs[i];
				Loan l = (Loan) loanAdapter.getItem(selectedIndex);
				loanIds[i] = l.getLoanId();
			}
			
	    	progressDialog = ProgressDialog.show(this, getString(R.string.myLoansRenewingText), getString(R.string.myLoansRenewingLoansText), true);
	    	XmlRpcClient.getInstance().renewLoan(AppConfiguration.getInstance().getCustomerId(),
												 AppConfiguration.getInstance().getApiKey(),
												 loanIds,
												 listener);
		} else {
			// Update ListView with renewal indicators
			for (int i=0;i<loanAdapter.getCount();i++) {
				// Only the renew-all path flags every row as renewing before the request; the
				// listener clears the flags on both success and failure.
				loanAdapter.setIsRenewing(i, true);
			}
			
	    	progressDialog = ProgressDialog.show(this, getString(R.string.myLoansRenewingText), getString(R.string.myLoansRenewingAllLoansText), true);
	    	XmlRpcClient.getInstance().renewAllLoans(AppConfiguration.getInstance().getCustomerId(),
	    											 AppConfiguration.getInstance().getApiKey(),
	    											 listener);
		}
    }
    
    public void onCheckboxClicked(View v) {
    	Log.d(logTag, "Checkbox clicked");
    	CheckBox checkbox = (CheckBox) v;
    	// The checkbox tag must hold the row index as an Integer, or this cast fails.
    	Integer index = (Integer) v.getTag();
    	if (checkbox.isChecked()) {
    		loanAdapter.setSelected(index, true);
    	} else {
    		loanAdapter.setSelected(index, false);
    	}
    	
    	// If the selectedcount is greater than 0 then set the text on the "renew all"
    	// button to "renew selected"
    	Button renewAllButton = (Button) findViewById(R.id.myLoansRenewAllImageButton);
    	// The same button sends either request, so its label follows whether any row is checked.
    	if (loanAdapter.getSelectedCount() > 0) {
    		renewAllButton.setText(getString(R.string.myLoansRenewSelectedButtonText));
    	} else {
    		renewAllButton.setText(getString(R.string.myLoansRenewAllButtonText));
    	}
    }
    
	/**
	 * Only this size callback dismisses the dialog, and it rewrites the heading with the count,
	 * e.g. the heading text plus " (6)" for six loans.
	 */
	public void dataSetSizeChanged(int length) {
		// Update ListView with numbered loans (e.g. My Loans (6))
		progressDialog.dismiss();
		TextView tv = (TextView) findViewById(R.id.myLoansMyLoansTextView);
		String myLoansText = getResources().getString(R.string.myLoansMyLoans);
		myLoansText += " (" + length + ")";
		tv.setText(myLoansText);
	}
	
	public void chunkLoaded(int completeLength, int chunkLength) {
		// Chunk callbacks only hide the dialog, leaving the instance for dataSetSizeChanged to
		// dismiss; a failed chunk shows no message here.
		progressDialog.hide();
	}

	public void chunkLoadFailed(int completeLength, int chunkLength,
			String errorMessage) {
		progressDialog.hide();
	}
}
