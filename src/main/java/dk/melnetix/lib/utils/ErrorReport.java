/*
 * Gathers a description, email, exception and caller-supplied extra text for an error report, plus
 * app and device details collected once in the constructor. getExtra returns the caller's text
 * followed by those automatic details. Construction reads AppApplication's context and
 * AppConfiguration's instance, so both must be set first.
 */
package dk.melnetix.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import dk.melnetix.lib.xmlrpc.InfoGalleriXmlRpcClientCall;

public class ErrorReport {

    private String description;
    private String email;
    /**
     * Starts empty rather than null, so getExtra without setExtra yields just the automatic
     * details.
     */
    private String extra = "";
    private Throwable exception;
    /**
     * Fixed at construction; later changes to version, network or configuration do not show in an
     * existing report.
     */
    private String autoExtras;
    private String defaultMessage;

    public ErrorReport() {
        WindowManager wm = (WindowManager) AppApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display d = null;
        // Each service is null-checked, so a missing window or connectivity service only drops its
        // line from the details.
        if (wm != null) {
            d = wm.getDefaultDisplay();
        }
        ConnectivityManager cm = (ConnectivityManager)AppApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        autoExtras = "Automatic extras:\n";
        autoExtras += "Customer id: " + AppConfiguration.getInstance().getCustomerId() + "\n";
        autoExtras += "Gallery id: " + AppConfiguration.getInstance().getGalleryId() + "\n";
        autoExtras += "App version: " + VersionUtils.getVersion() + "(" + VersionUtils.getVersionNickName() + ")\n";
        if (cm != null) {
            // No active network when the device is offline
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                autoExtras += "Network type: " + activeNetwork.getTypeName() + "\n";
            }
        }
        if (d != null) {
            autoExtras += "Display size: " + d.getWidth() + "x" + d.getHeight() + "\n";
        }
        // A fresh client call is built here only to read its url field.
        autoExtras += "InfoGalleri XML-RPC hostname: " + (new InfoGalleriXmlRpcClientCall()).url + "\n";
        autoExtras += "Phone model: " + Build.MODEL + "\n";
        autoExtras += "Phone manufacturer: " + Build.MANUFACTURER + "\n";
        autoExtras += "\n";
    }

    public String getExtra() {
        // No separator is inserted: extra "Tapped save" gives "Tapped saveAutomatic extras:", so
        // callers should end extra with a newline.
        return extra + autoExtras;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDefaultMessage() {
        return defaultMessage;
    }

    public void setDefaultMessage(String defaultMessage) {
        this.defaultMessage = defaultMessage;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

}
