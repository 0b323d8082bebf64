/*
 * Base activity that connects a shared search bar to a global search query and the results screen.
 * The setContentView override looks for the search box after the layout is inflated, fills it with
 * the query held by the QueryManager singleton, and makes this activity its editor-action
 * listener. Pressing the keyboard action key and pressing the search button both lead to
 * onSearchButtonClick, which writes the typed text back to QueryManager and opens
 * SearchResultActivity. Options menu items are passed to GlobalMenuHandler, and by default the
 * current activity then finishes.
 */
package dk.melnetix.libraryapp.activityutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import dk.melnetix.libraryapp.GlobalMenuHandler;
import dk.melnetix.libraryapp.R;
import dk.melnetix.libraryapp.SearchResultActivity;
import dk.melnetix.libraryapp.search.QueryManager;
import dk.melnetix.libraryapp.utils.SoftKeyboardUtils;

/**
 * Base activity that sets up the search bar with search text box and search
 * button, when the layout contains one.
 */

public class LibraryAppActivity extends Activity implements
        TextView.OnEditorActionListener {

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
    }
    
    @Override
    public void setContentView(int resId) {
        // The search box can only be looked up after super.setContentView has inflated the layout,
        // so this order must stay.
        super.setContentView(resId);
        
        final EditText et = (EditText) findViewById(R.id.searchBarEditText);
        if(et != null) { // Not every activity extending LibraryAppActivity has this layout
            et.setText(QueryManager.getInstance().getSearchQuery());
            et.setOnEditorActionListener(this);
            et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        // Selecting the whole query on focus means typing replaces the previous
                        // search instead of appending to it.
                        et.selectAll();
                    }
                }
            });
        }
    }
    
    /**
     * This method requires the current layout to contain searchBarEditText; the button argument is
     * never read, so null is accepted. Pass finishActivity false to keep this activity below the
     * results screen.
     */
    public void onSearchButtonClick(View button, boolean finishActivity) {
        EditText editText = (EditText) findViewById(R.id.searchBarEditText);
        SoftKeyboardUtils.hideSoftKeyboard(editText);
        QueryManager.getInstance().setSearchQuery(editText.getText().toString());
        Intent intent = new Intent(LibraryAppActivity.this,
                SearchResultActivity.class);
        // With CLEAR_TOP, an existing SearchResultActivity in the task is brought forward and the
        // activities above it are closed, so repeated searches do not stack copies.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        if(finishActivity) {
            finish();
        }
    }

    /**
     * The single-View form matches the signature Android requires for a layout onClick handler. It
     * always finishes this activity.
     */
    public void onSearchButtonClick(View button) {
        onSearchButtonClick(button, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onOptionsItemSelected(item, true);
    }

    /**
     * finish runs whatever GlobalMenuHandler returns, so the activity closes even for an item the
     * handler did not consume.
     */
    public boolean onOptionsItemSelected(MenuItem item, boolean finish) {
        boolean result = GlobalMenuHandler.onOptionsItemSelected(this, item);
        if(finish) {
            finish();
        }
        return result;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any editor action on the search box is treated as a search
        onSearchButtonClick(null);
        // Returning true consumes the action, which stops the editor's default handling of the
        // key.
        return true; // We handled the event
    }
}
