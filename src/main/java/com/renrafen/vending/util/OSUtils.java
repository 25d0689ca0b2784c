package com.renrafen.vending.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import androidx.annotation.Nullable;

/**
 * Static helpers over the device: its id, the clock, the network and the session expiry.
 */
public class OSUtils {

    private OSUtils() {
    }

    /**
     * The device id sent with every request: the Android id of this app on this device.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(final Context context) {
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    /**
     * The current time in milliseconds, as text.
     */
    public static String getTimestampAsString() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * True when the session has expired: the stored expiry (in milliseconds) is missing or past.
     */
    public static boolean checkTimeExpired(@Nullable final Long expiresIn, final Context context) {
        return expiresIn == null || System.currentTimeMillis() >= expiresIn;
    }

    /**
     * True when the active network of the device reaches the internet.
     */
    public static boolean hasInternetConnection(@Nullable final Context context) {
        if (context == null) {
            return false;
        }
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        final NetworkCapabilities capabilities =
                connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
