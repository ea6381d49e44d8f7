/*
 * Answers whether the device is online, using a statically kept application context so that
 * callers without a Context can ask. Until setContext runs, every answer is false.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for code that has no Context of its own. AudioPlayerApplication hands over the
 * application context at the app's start.
 */
public final class NetworkUtils {

    private static volatile Context appContext;

    private NetworkUtils() {
    }

    /**
     * Keeps the application context of the given one; null forgets it.
     */
    public static void setContext(Context context) {
        // The application context lives as long as the app, so keeping it in a static field holds
        // no activity alive.
        appContext = (context != null) ? context.getApplicationContext() : null;
    }

    /**
     * @return true when the active network is connected; false with no network or no context set
     */
    public static boolean isNetworkAvailable() {
        // Read once into a local so that a concurrent setContext(null) cannot clear it between the
        // check and the use.
        final Context context = appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
