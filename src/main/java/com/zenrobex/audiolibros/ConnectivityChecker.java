package com.zenrobex.audiolibros;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a network connection right now, from the system's
 * ConnectivityManager. The Application hands it its context when the app starts.
 */
final class ConnectivityChecker {
    private static volatile Context appContext;

    private ConnectivityChecker() {
    }

    static void setContext(Context context) {
        // Keeps the application context, not the one given, so no activity or service is held.
        appContext = context.getApplicationContext();
    }

    /**
     * False without a context, without a ConnectivityManager or without an active connected
     * network.
     */
    static boolean isConnected() {
        Context context = appContext;
        // Answers false until MainApplication.onCreate has called setContext.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
