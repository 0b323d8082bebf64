/*
 * Adapter for the user's loans, built on RemoteListAdapter with its own LoansRemoteListManager so
 * loan details load lazily. getView inflates or reuses a row and calls ensureIndexLoad for the
 * position. It then reads the load state and lets getViewByState switch the row between a progress
 * bar and the detail fields. Loaded rows are filled from the Loan and registered through
 * updateViewCache under the loan id. Selection and renewing flags are sets of list positions.
 * setIsRenewing redraws a row found through getItemView by running getView on it again.
 */
package dk.melnetix.libraryapp.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.melnetix.lib.log.Log;
import dk.melnetix.lib.utils.DateUtils;
import dk.melnetix.libraryapp.R;
import dk.melnetix.libraryapp.model.Loan;
import dk.melnetix.libraryapp.net.LoansRemoteListManager;
import dk.melnetix.libraryapp.net.RemoteListManager;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Maintains access to a users active loans while supporting lazy loading of
 * loan details.
 */
public class LoansAdapter extends RemoteListAdapter {

    private static final String logTag = "LoansAdapter";

    /**
     * Selected loans are keyed by list position, not by loan id.
     */
    private Set<Integer> selectedIndices;
    /**
     * Positions whose renewal is in progress, kept by setIsRenewing.
     */
    private Set<Integer> loansRenewing;
    private Context context;

    public LoansAdapter(Context context) {
        super(new LoansRemoteListManager());
        selectedIndices = new HashSet<Integer>();
        
        this.context = context;
        loansRenewing = new HashSet<Integer>();
    }

    public int getSelectedCount() {
        return selectedIndices.size();
    }
    
    public Set<Integer> getSelectedIndices() {
        // This returns the live set, not a copy, so callers that change it change the adapter's
        // selection.
        return selectedIndices;
    }
    
    public int getRenewableCount() {
        // The value stored under this key is cast and auto-unboxed, so a null result throws
        // NullPointerException.
        return (Integer) getExtraResultData(LoansRemoteListManager.EXTRA_RESULT_DATA_RESERVABLE_COUNT);
    }
    
    @Override
    public View getViewByState(View v, int state) {
        Log.d(logTag, "Setting state " + state + " on view");
        TextView creatorTextView = (TextView) v
                .findViewById(R.id.myLoansItemCreatorTextView);
        TextView deadlineTextView = (TextView) v
                .findViewById(R.id.myLoansItemDeadlineTextView);
        TextView titleTextView = (TextView) v
                .findViewById(R.id.myLoansItemTitleTextView);
        ProgressBar loadingProgressBar = (ProgressBar) v
                .findViewById(R.id.myLoansItemLoadingProgressBar);
        TextView staticDeadlineTextView = (TextView) v
                .findViewById(R.id.myLoansItemDeadlineStaticTextView);
        CheckBox selectedCheckbox = (CheckBox) v
                .findViewById(R.id.myLoansItemSelectedCheckBox);
        
        // Each branch sets every view, so a reused row never keeps the visibility of its previous
        // state. For example, a creator line hidden for a missing author is made visible again
        // here.
        if (state == RemoteListManager.STATE_LOADED) {
            creatorTextView.setVisibility(View.VISIBLE);
            deadlineTextView.setVisibility(View.VISIBLE);
            titleTextView.setVisibility(View.VISIBLE);
            staticDeadlineTextView.setVisibility(View.VISIBLE);
            loadingProgressBar.setVisibility(View.GONE);
            selectedCheckbox.setVisibility(View.VISIBLE);
        } else { // STATE_LOADING or STATE_NOT_LOADED
            creatorTextView.setVisibility(View.GONE);
            deadlineTextView.setVisibility(View.GONE);
            titleTextView.setVisibility(View.GONE);
            selectedCheckbox.setVisibility(View.GONE);
            staticDeadlineTextView.setVisibility(View.GONE);
            loadingProgressBar.setVisibility(View.VISIBLE);
        }

        return v;
    }

    @Override
    public View getView(int position, View v, ViewGroup root) {
        View result;
        
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            result = inflater.inflate(R.layout.myloansitem, null);
        } else {
            result = v;
        }
        
        ensureIndexLoad(position);
        
        int loadState = getLoadState(position);
        Log.d(logTag, "Storing view for position " + position);
        updateViewCache(position, null, result);
        // getViewByState runs before the loaded branch, so the detail fields are visible before
        // the loan-specific tweaks below hide anything.
        result = getViewByState(result, loadState);
        result.setClickable(true);
        
        if (loadState == RemoteListManager.STATE_LOADED) {
            Loan loan = (Loan) getItem(position);
            
            // getItem can return null even in the loaded state. In that case the row stays as
            // getViewByState left it.
            if(loan != null) {
                updateViewCache(position, loan.getLoanId(), result);
                TextView creatorTextView = (TextView) result
                        .findViewById(R.id.myLoansItemCreatorTextView);
                TextView deadlineTextView = (TextView) result
                        .findViewById(R.id.myLoansItemDeadlineTextView);
                TextView titleTextView = (TextView) result
                        .findViewById(R.id.myLoansItemTitleTextView);
                ProgressBar loadingProgressBar = (ProgressBar) result
                    .findViewById(R.id.myLoansItemLoadingProgressBar);
                CheckBox selectedeCheckBox = (CheckBox) result
                        .findViewById(R.id.myLoansItemSelectedCheckBox);
                
                loadingProgressBar.setVisibility(View.GONE);
                Log.d(logTag, "Loan data is loaded. Updating data");
                
                Resources resources = context.getResources();
                String creatorTextTmpl = resources.getString(R.string.myLoansCreatorText);
                String titleTextTmpl = resources.getString(R.string.myLoansTitleText);
                String deadlineTextTmpl = resources.getString(R.string.myLoansDeadlineText);
                
                String author = String.format(creatorTextTmpl, loan.getAuthor());
                String title = String.format(titleTextTmpl, loan.getTitle());
                String deadline = String.format(deadlineTextTmpl, DateUtils.formatDate(loan.getLoanDueDate()));
                
                // An empty or placeholder author makes the creator line INVISIBLE, which keeps its
                // space so the title and deadline do not shift.
                if (author != null && author.length() != 0 && !author.equals("undefined") && !author.equals("null")) {
                    creatorTextView.setText(author);
                } else {
                    creatorTextView.setVisibility(View.INVISIBLE);
                }

                deadlineTextView.setText(deadline);
                
                /*
                 *  If past due date, give the deadline a highlighted background
                 */
                
                Date today = new Date();
                // Date.after compares full timestamps, so a loan becomes overdue the moment its
                // due time passes, not at a day boundary.
                if(today.after(loan.getLoanDueDate())) {   
                    final int color = result.getResources().getColor(R.color.myLoansDeadlinePastBackgroundColor);
                    deadlineTextView.setBackgroundColor(color);
                } else {
                    // A recycled row may still carry the highlight of an overdue loan.
                    deadlineTextView.setBackground(null);
                }
                
                titleTextView.setText(title);
            
                Log.d(logTag, "Loan is renewing: " + loansRenewing.contains(position));
                if(loansRenewing.contains(position)) {
                    Log.d(logTag, "Loan at index " + position + " is being renewed, showing throbber");
                } else {
                    Log.d(logTag, "Loan at index " + position + " is not being renewed.");
                }
                
                // The row and checkbox tags hold the position as an Integer, matching the keys of
                // selectedIndices.
                result.setTag(position);
                // Only renewable loans get a visible checkbox. INVISIBLE keeps the column aligned
                // for the rest.
                selectedeCheckBox.setVisibility(loan.getLoanIsRenewable() ? View.VISIBLE : View.INVISIBLE);
                // The checked state comes from selectedIndices on every bind, because a reused
                // checkbox would otherwise show another row's state.
                selectedeCheckBox.setChecked(selectedIndices.contains(position));
                selectedeCheckBox.setTag(position);
            } else {
                Log.d(logTag, "Unable to retrieve loan with position " + position + ", we are probably loading it right now in the background");
            }
        } else if(loadState == RemoteListManager.STATE_NOT_LOADED || loadState == RemoteListManager.STATE_LOADING) {
            // Do nothing
        } else {
            Log.e(logTag, "Unknown load state: " + loadState);
        }
        
        return result;
    }
    
    /**
     * getItemView returns null when no row is cached for the index, and then only the flag
     * changes. Otherwise getView rebinds the cached row with a null root, which getView never
     * reads, and invalidate asks for a redraw.
     */
    public void setIsRenewing(int index, boolean isRenewing) {
        if(isRenewing) {
            loansRenewing.add(index);
        } else {
            loansRenewing.remove(index);
        }
        
        View v = getItemView(index);
        if(v != null) {
            Log.d(logTag, "Invalidating view at index " + index);
            getView(index, v, null).invalidate();
        } else {
            Log.d(logTag, "Currently no view associated with index " + index);
        }
    }
    
    /**
     * Updates the selected status of the loan at the given index.
     * 
     * @param index Index of the loan
     * @param selected Whether the loan is selected
     */
    public void setSelected(int index, boolean selected) {
        // This does not redraw anything. The checkbox shows the change the next time getView binds
        // that position.
        if(selected) {
            selectedIndices.add(index);
        } else {
            selectedIndices.remove(index);
        }
    }
}
