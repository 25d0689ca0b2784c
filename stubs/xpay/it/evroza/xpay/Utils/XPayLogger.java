/* Stand-in for the XPay SDK's logger (see it.evroza.xpay.XPay). */
package it.evroza.xpay.Utils;

import android.util.Log;

public final class XPayLogger {
    private static final String TAG = "XPay";

    private XPayLogger() {
    }

    public static void logInfo(String message) {
        Log.i(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }
}
