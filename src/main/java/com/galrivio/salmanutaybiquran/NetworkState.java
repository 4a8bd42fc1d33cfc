package com.galrivio.salmanutaybiquran;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network and cache availability for the cache side. AudioCacheService hands over the
 * application context when it is created.
 */
public final class NetworkState {

    private static Context appContext;

    private NetworkState() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** True when there is a connected network. */
    public static boolean isOnline() {
        if (appContext == null) {
            return false;
        }
        final ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /** True when the cache directory's storage can be read. */
    public static boolean isCacheReadable() {
        return StorageUtils.isExternalStorageReadable();
    }

    /** True when a download can be made now: online, with writable cache storage. */
    public static boolean isDownloadAllowed() {
        return isOnline() && StorageUtils.isExternalStorageAvailable();
    }
}
