/*
 * Shows a log-in form and, once the shared Authentication instance is authenticated, starts the
 * activity class passed in the intent extras. onCreate reads that class and, if already
 * authenticated, forwards at once; otherwise it fills the form from Authentication. The login
 * button copies the typed values into Authentication and starts authenticate() with a listener. On
 * success the listener forwards through callback(); on failure it re-enables the form and shows a
 * toast. Either way, the stored credentials are blanked afterwards unless saving is turned on.
 */
package dk.melnetix.libraryapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import dk.melnetix.lib.log.Log;
import dk.melnetix.lib.utils.AppApplication;
import dk.melnetix.libraryapp.authentication.Authentication;
import dk.melnetix.libraryapp.authentication.AuthenticationListener;

/**
 * Screen showing a log-in form.
 */
public class AuthenticateActivity extends Activity {

    /**
     * Map key in extras used to pass the callback class.
     */
    public static final String EXTRAS_KEY_CALLBACK_CLASS = "callbackClass";
    private static final String logTag = "AuthenticateActivity";
    /**
     * Activity to start after a successful login, set from the extras in onCreate and used only by
     * callback().
     */
    private Class<? extends Activity> callBackClass;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            // Callers must put a Class under EXTRAS_KEY_CALLBACK_CLASS; missing extras or a
            // missing key make creation throw.
            throw new RuntimeException("No extras included when creating AuthenticateActivity");
        }
        Object callBackClassObj = extras.get(EXTRAS_KEY_CALLBACK_CLASS);
        if (callBackClassObj == null) {
            throw new RuntimeException(
                    "No callback class specified when creating an AuthenticationActivity");
        }
        // Unchecked cast, so a value under the key that is not a Class fails here with a
        // ClassCastException.
        callBackClass = (Class<? extends Activity>)callBackClassObj;
        if (Authentication.getInstance().isAuthenticated()) {
            Log.w(logTag,
                    "Already authenticated when creating AuthenticationActivity. Doing immediate callback.");
            // callback() finishes this activity, so the layout is never set in this branch.
            callback();
        } else {
            setContentView(R.layout.authenticate);
            // Pre-fills the fields from Authentication; after unsetStoredCredentials these are
            // empty strings, so the fields show blank.
            getBorrowerCardIdEditText().setText(
                    Authentication.getInstance().getBorrowerCardId());
            getBorrowerPasswordEditText().setText(Authentication.getInstance().getBorrowerPassword());
            getSavingCredentialsCheckBox().setChecked(
                    Authentication.getInstance().savingCredentials());
        }
    }

    private void callback() {
        if (callBackClass != null) {
            Intent intent = new Intent(this, callBackClass);
            if (getIntent().getExtras() != null) {
                // Passes every original extra on, including the callback class key, so the target
                // sees the same data this screen was started with.
                intent.putExtras(getIntent().getExtras());
            }
            startActivity(intent);
            // Finishing removes the form, so pressing back from the target does not return to it.
            finish();
        } else {
            Log.w(logTag, "Unable to do callback. No callback class specified.");
        }
    }

    private CheckBox getSavingCredentialsCheckBox() {
        return (CheckBox)findViewById(R.id.authenticateRememberCredentialsCheckBox);
    }

    private EditText getBorrowerCardIdEditText() {
        return (EditText)findViewById(R.id.authenticateBorrowerCardIdEditText);
    }

    private EditText getBorrowerPasswordEditText() {
        return (EditText)findViewById(R.id.authenticateBorrowerPasswordEditText);
    }

    /**
     * Activate / deactivate GUI login controls. When 
     * 'authenticating' is true:
     *      - Deactivate all form input
     *      - Start a throbber. 
     */
    private void setAuthenticating(boolean authenticating) {
        ProgressBar throbber = (ProgressBar)findViewById(R.id.authenticateProgressBar);
        EditText userNameEditText = (EditText)findViewById(R.id.authenticateBorrowerCardIdEditText);
        EditText passwordEditText = (EditText)findViewById(R.id.authenticateBorrowerPasswordEditText);
        userNameEditText.setEnabled(!authenticating);
        passwordEditText.setEnabled(!authenticating);
        throbber.setVisibility(authenticating ? ProgressBar.VISIBLE : ProgressBar.INVISIBLE);
    }

    /**
     * This is just what it says. Called when the login
     * button is clicked.
     */
    public void onLoginButtonClick(View button) {
        setAuthenticating(true);

        String borrowerCardId = getBorrowerCardIdEditText().getText().toString();
        String borrowerPassword = getBorrowerPasswordEditText().getText().toString();

        // authenticate() takes no credentials as arguments, so they are placed on the shared
        // Authentication instance before the call.
        Authentication.getInstance().setBorrowerCardId(borrowerCardId);
        Authentication.getInstance().setBorrowerPassword(borrowerPassword);

        Authentication.getInstance().authenticate(new AuthenticationListener() {

            @Override
            public void succeeded() {
                callback();
                // The credentials were kept only for this attempt; with saving off, they are
                // blanked once it has succeeded.
                if (!Authentication.getInstance().savingCredentials()) {
                    unsetStoredCredentials();
                }
            }


            @Override
            public void failed(String reason) {
                // Re-enables the fields and hides the throbber so the user can correct the input
                // and try again.
                setAuthenticating(false);
                AppApplication.toast("Login fejlede: " + reason, Toast.LENGTH_LONG);
                if (!Authentication.getInstance().savingCredentials()) {
                    unsetStoredCredentials();
                }
            }
        });
    }

    private void unsetStoredCredentials() {
        // Empty strings rather than null, so later getBorrowerCardId() calls still return
        // something that setText can show.
        Authentication.getInstance().setBorrowerCardId("");
        Authentication.getInstance().setBorrowerPassword("");
    }

    /**
     * Callback for the cancel button. Just finishes this
     * activity.
     */
    public void onCancelButtonClick(View button) {
        finish();
    }
    
    /**
     * Callback for the "save credentials" checkbox. Does
     * not save the credentials, just saves the fact that 
     * they should be saved, or not. When this is turned 
     * off the login dialog will still store the credentials
     * for the login attempt, it will just forget them once 
     * the attempt has finished.
     */
    public void onRememberCredentialsCheckBoxClicked(View checkBox) {
        Log.d(logTag, "Toggling 'save credentials'");
        // Runs after the click has toggled the box, so isChecked() gives the new state.
        Authentication.getInstance().setSaveCredentials(((CheckBox)checkBox).isChecked());
    }
}
