package com.garrivia.masteranlovebirdngekekjuara;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for callers that hold no Context.
 */
final class NetworkUtil {
    /**
     * The application context, set by AudioCacheService.onCreate.
     */
    static Context context;

    private NetworkUtil() {
    }

    /**
     * Whether the active network is connected.
     */
    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
