/*
 * Maps the shared options-menu item ids to the activity each one opens. News, opening hours and
 * events open their activity directly. Loans and reservations start AuthenticateActivity instead
 * and pass the target activity class in the "callbackClass" extra.
 */
package dk.melnetix.libraryapp;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import dk.melnetix.lib.log.Log;

public class GlobalMenuHandler {
    private static final String logTag = "GlobalMenuHandler";

    /**
     * Returns true when the id matched and an activity was started, and false after logging an
     * error for any other id.
     */
    public static boolean onOptionsItemSelected(Context context, MenuItem item) {
        if (item.getItemId() == R.id.menuItemNews) {
            Intent intent = new Intent(context, FrontPageActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP brings forward an instance already in the task and finishes
            // the activities above it, rather than stacking a new copy; every branch sets it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } else if (item.getItemId() == R.id.menuItemOpeningHours) {
            Intent intent = new Intent(context, OpeningHoursLibraryListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } else if (item.getItemId() == R.id.menuItemItHappens) {
            Intent intent = new Intent(context, ItHappensActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } else if (item.getItemId() == R.id.menuItemMyLoans) {
            Intent intent = new Intent(context, AuthenticateActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The Class object is stored as a Serializable extra.
            intent.putExtra("callbackClass", MyLoansActivity.class);
            context.startActivity(intent);
        } else if (item.getItemId() == R.id.menuItemReservationList) {
            Intent intent = new Intent(context, AuthenticateActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("callbackClass", MyReservationsActivity.class);
            context.startActivity(intent);
        } else {
            Log.e(logTag, "Unknown menu item clicked");
            return false;
        }
        return true;
    }
}
