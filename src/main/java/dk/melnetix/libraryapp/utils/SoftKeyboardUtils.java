/*
 * Closes the soft keyboard shown for the window that the given view belongs to, using the
 * application context's InputMethodManager with no flags.
 */
package dk.melnetix.libraryapp.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import dk.melnetix.lib.utils.AppApplication;

public class SoftKeyboardUtils {
	public static void hideSoftKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager)AppApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
}
