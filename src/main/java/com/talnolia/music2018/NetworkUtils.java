package com.talnolia.music2018;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected. AudioCacheService hands it a Context in onCreate.
 */
public class NetworkUtils
{
    private static Context context;

    //Methods
    public static void setContext(Context context)
    {
        NetworkUtils.context = context.getApplicationContext();
    }

    public static boolean isAvailable()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
