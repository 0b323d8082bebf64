/*
 * Lazily created singleton whose isOnline asks the system ConnectivityManager, through the
 * application context, whether the active network is connected.
 */
package net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import dk.melnetix.lib.utils.AppApplication;

/**
 * Tells whether the device has a connected network, through the application context.
 */
public class NetworkUtils {
    private static NetworkUtils instance;

    public static NetworkUtils getInstance() {
        // The instance is made on the first call and reused on every later one.
        if (instance == null) {
            instance = new NetworkUtils();
        }
        return instance;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) AppApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as offline.
        NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
