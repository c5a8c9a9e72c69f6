/*
 * Answers whether the device is online through the ConnectivityManager of the application-wide
 * context; the class has only static members, and its private constructor blocks instances.
 */
package com.bramerex.mohmad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when the device has a connected network.
     */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AudioplayerApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and a missing active network both count as offline.
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }
}
