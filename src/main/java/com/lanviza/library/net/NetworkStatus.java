/*
 * Reports whether Wi-Fi or mobile data is connected, caching each answer in static fields for at
 * least one second so frequent callers don't query ConnectivityManager every time. init must run
 * before any query; until then, or whenever a lookup throws, that call returns false. The two
 * checks keep separate timestamps and cached results, and hasInternetConnection combines them.
 */
package com.lanviza.library.net;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class NetworkStatus {

    /**
     * Also used as the refresh interval for the mobile check.
     */
    private static final long WIFI_CHECK_INTERVAL = 1000L;

    private static ConnectivityManager connectivityManager = null;
    private static WifiManager wifiManager = null;

    /**
     * Zero timestamps make the first call of each check query the system, since any current time
     * is at least 1000 ms past 0.
     */
    private static long lastWifiCheck = 0;
    private static long lastNetworkCheck = 0;

    private static boolean hasWifi = false;
    private static boolean hasMobileNetwork = false;

    public static void init(ConnectivityManager connectivityManager, WifiManager wifiManager) {
        NetworkStatus.connectivityManager = connectivityManager;
        NetworkStatus.wifiManager = wifiManager;
    }

    public static boolean hasWifi() {
        boolean result = false;
        try {
            long now = System.currentTimeMillis();
            // A query at 5000 ms stores 5000; a call at 5600 returns the cached value, and one at
            // 6000 queries again.
            if (now - lastWifiCheck >= WIFI_CHECK_INTERVAL) {
                // The timestamp is stored before the lookup, so if the lookup throws, calls in the
                // next second return the previous cached value rather than retrying.
                lastWifiCheck = now;

                NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                hasWifi =  (wifi != null) && (wifi.isConnected());
            }

            result = hasWifi;

        } catch (Throwable ex) {

        }

        return result;
    }

    public static boolean hasMobileNetwork() {
        boolean result = false;
        try {

            long now = System.currentTimeMillis();
            if (now - lastNetworkCheck >= WIFI_CHECK_INTERVAL) {
                lastNetworkCheck = now;

                NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                hasMobileNetwork = (mobile != null) && (mobile.isConnected());
            }

            result = hasMobileNetwork;

        } catch (Throwable ex) {

        }

        return result;
    }

    /**
     * Returns whatever init stored, or null before init.
     */
    public static WifiManager getWifiManager() {
        return wifiManager;
    }

    public static boolean hasInternetConnection() {
        // Short-circuits: when mobile data is connected, the Wi-Fi state is neither queried nor
        // refreshed.
        return (hasMobileNetwork() || hasWifi());
    }
}
