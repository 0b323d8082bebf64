/*
 * Adapter for the user's reservations, built on RemoteListAdapter with a
 * ReservationsRemoteListManager for lazy loading. The constructor asks the ReservationBranchModel
 * singleton for branch data in a callback, because a reservation stores only its pickup branch id.
 * getView, like the loans adapter, loads the position, switches views by load state and fills
 * loaded rows. A ready reservation shows its pickup branch and expiry date; otherwise it shows its
 * queue position. Selections are list positions and are cleared on reset.
 */
package dk.melnetix.libraryapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.melnetix.lib.log.Log;
import dk.melnetix.libraryapp.R;
import dk.melnetix.libraryapp.model.Reservation;
import dk.melnetix.libraryapp.model.ReservationBranch;
import dk.melnetix.libraryapp.model.ReservationBranchModel;
import dk.melnetix.libraryapp.model.ReservationBranchModelListener;
import dk.melnetix.libraryapp.net.RemoteListManager;
import dk.melnetix.libraryapp.net.ReservationsRemoteListManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Maintains access to a users reservations while supporting lazy loading of
 * reservation details.
 */

public class MyReservationsAdapter extends RemoteListAdapter {
    
    private static final String logTag = "ReservationsAdapter";
    
    private Context context;
    private Set<Integer> selected;
    /**
     * This starts empty and is replaced when the branch callback arrives. Rows drawn before then
     * find no branch, which getView checks for.
     */
    private List<ReservationBranch> reservationBranches;

    public MyReservationsAdapter(Context context) {
        super(new ReservationsRemoteListManager());
        this.context = context;
        
        selected = new HashSet<Integer>();
        reservationBranches = new ArrayList<ReservationBranch>();
        
        /*
         * Get the list of reservation branches as we need this to look up the
         * pickup branch name from the id 
         */
        ReservationBranchModel.getInstance().getReservationBranches(new ReservationBranchModelListener() {
            
            @Override
            public void getReservationBranchesFailure(String message) {
                // On failure the list stays as it was, so pickup branch names simply do not
                // appear.
                Log.e(logTag, "Failed to retrieve reservation branches: " + message);
            }
            
            @Override
            public void getReservationBranchesResult(
                    List<ReservationBranch> reservationBranchList) {
                // The reference is swapped, not copied. Rows already drawn show branch names only
                // after their next getView.
                reservationBranches = reservationBranchList;
            }
        });
    }
    
    @Override
    public void reset() {
        // Selection is cleared first so positions from the old data do not mark rows in the
        // reloaded list.
        selected.clear();
        super.reset();
    }
    
    @Override
    public View getView(int position, View v, ViewGroup root) {
        View result;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            result = inflater.inflate(R.layout.myreservationsitem, null);
        } else {
            result = v;
        }
        
        ensureIndexLoad(position);
        
        int loadState = getLoadState(position);
        updateViewCache(position, null, result);
        
        result = getViewByState(result, loadState);
        result.setClickable(true);
        
        // The reservation is fetched before the state check but is dereferenced only inside the
        // loaded branch.
        Reservation reservation = (Reservation) getItem(position);
        if(selected.contains(position)) {
            Log.d(logTag, "Found selected reservation");
        }
        
        // Unlike the loans adapter, the position tag is set in every load state.
        result.setTag(position);
        
        if (loadState == RemoteListManager.STATE_LOADED) {
            updateViewCache(position, reservation.getReservationId(), result);
            
            TextView titleTextView = (TextView) result
                    .findViewById(R.id.myReservationsItemTitleTextView);
            TextView creatorTextView = (TextView) result
                    .findViewById(R.id.myReservationsItemCreatorTextView);
            TextView queuePosTextView = (TextView) result
                    .findViewById(R.id.myReservationsItemQueuePositionTextView);
            CheckBox selectedCheckbox = (CheckBox) result
                    .findViewById(R.id.myReservationsItemSelectedCheckBox);
            TextView pickupExpireDateTextView = (TextView) result
                    .findViewById(R.id.myReservationsItemPickupExpireDateTextView);
            TextView pickupExpireDateStaticTextView = (TextView) result .
                    findViewById(R.id.myReservationsItemPickupExpireDateStaticTextView);
            TextView pickupBranchTextView = (TextView) result
                .findViewById(R.id.myReservationsItemPickupBranchTextView);
            
            // Checked state is restored from the selection set on each bind, because rows are
            // reused.
            selectedCheckbox.setChecked(selected.contains(position));
            selectedCheckbox.setTag(position);
            
            String title = reservation.getTitle();
            String creator = reservation.getAuthor();

            titleTextView.setText(title);
            creatorTextView.setText(creator);
            
            ReservationBranch pickupBranch = ReservationBranch.findById(
                    reservationBranches, reservation.getReservationPickupBranch());

            /*
             * Make the queue position or pickup expiration date information
             * invisible until the data has been determined.
             */
            queuePosTextView.setVisibility(View.INVISIBLE);
            // All four info views are hidden first, so a reused row never keeps the previous
            // reservation's queue or pickup details. At most one group is then shown.
            pickupExpireDateStaticTextView.setVisibility(View.INVISIBLE);
            pickupExpireDateTextView.setVisibility(View.INVISIBLE);
            pickupBranchTextView.setVisibility(View.INVISIBLE);
            
            // Pickup data takes priority. A reservation with both an expiry date and a queue
            // number shows only the pickup details.
            if (reservation.hasPickupExpireDate()) { /* Reservation is ready to be picked up */
                /*
                 * We cannot rely on the branch data being available at any one time, so
                 * we check for its existence first.
                 */
                if(pickupBranch != null) {
                    pickupBranchTextView.setVisibility(View.VISIBLE);
                    pickupBranchTextView.setText(pickupBranch.getName());
                }
                
                if(reservation.getPickupExpireDate() != null) {
                    // The pattern gives a two-digit day and month joined by a slash, then a space
                    // and the four-digit year.
                    String pickupExpireDateStr = new SimpleDateFormat(
                            "dd/MM yyyy").format(reservation.getPickupExpireDate());
                    pickupExpireDateTextView.setText(pickupExpireDateStr);
                }

                pickupExpireDateStaticTextView.setVisibility(View.VISIBLE);
                pickupExpireDateTextView.setVisibility(View.VISIBLE);
            } else if (reservation.hasQueueNo()) {
                queuePosTextView.setVisibility(View.VISIBLE);
                // The queue number fills the placeholder of the string resource template through
                // String.format.
                queuePosTextView.setText(String.format(context.getResources().getString(R.string.myReservationsItemQueuPosText), reservation.getQueueNo()));
            }
        }
        
        return result;
    }
    
    /**
     * This does not redraw. The checkbox reflects the change on the next getView for that
     * position.
     */
    public void setSelected(int position, boolean selected) {
        if(selected) {
            this.selected.add(position);
        } else {
            this.selected.remove(position);
        }
    }
    
    public boolean isSelected(int index) {
        return selected.contains(index);
    }

    @Override
    protected View getViewByState(View v, int state) {
        TextView titleTextView = (TextView) v
                .findViewById(R.id.myReservationsItemTitleTextView);
        TextView creatorTextView = (TextView) v
                .findViewById(R.id.myReservationsItemCreatorTextView);
        TextView queuePosTextView = (TextView) v
                .findViewById(R.id.myReservationsItemQueuePositionTextView);
        ProgressBar loadingProgressBar = (ProgressBar) v
                .findViewById(R.id.myReservationsItemLoadingProgressBar);
        TextView pickupExpireDateTextView = (TextView) v
                .findViewById(R.id.myReservationsItemPickupExpireDateTextView);
        TextView pickupBranchTextView = (TextView) v
                .findViewById(R.id.myReservationsItemPickupBranchTextView);
        TextView pickupExpireDateStaticTextView = (TextView) v
                .findViewById(R.id.myReservationsItemPickupExpireDateStaticTextView);
        CheckBox selectedCheckBox = (CheckBox) v
                .findViewById(R.id.myReservationsItemSelectedCheckBox);
        
        if (state == RemoteListManager.STATE_LOADED) {
            titleTextView.setVisibility(View.VISIBLE);
            creatorTextView.setVisibility(View.VISIBLE);
            queuePosTextView.setVisibility(View.VISIBLE);
            loadingProgressBar.setVisibility(View.GONE);
            selectedCheckBox.setVisibility(View.VISIBLE);
        } else { // STATE_NOT_LOADED or STATE_LOADING
            titleTextView.setVisibility(View.GONE);
            creatorTextView.setVisibility(View.GONE);
            queuePosTextView.setVisibility(View.GONE);
            loadingProgressBar.setVisibility(View.VISIBLE);
            pickupExpireDateTextView.setVisibility(View.GONE);
            pickupBranchTextView.setVisibility(View.GONE);
            pickupExpireDateStaticTextView.setVisibility(View.GONE);
            selectedCheckBox.setVisibility(View.GONE);
        }

        return v;
    }
    
    public Set<Integer> getSelected() {
        // This returns the live selection set, not a copy.
        return selected;
    }
    
    public int getSelectedCount() {
        return selected.size();
    }
}
