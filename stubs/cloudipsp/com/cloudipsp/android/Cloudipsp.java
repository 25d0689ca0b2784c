/*
 * Stand-in for the Cloudipsp (Fondy) card-payment SDK (com.cloudipsp.android), which no registry
 * here serves. A payment SDK is a billing service and is not rebuilt: this stand-in reaches no
 * gateway, so a card payment ends unpaid with a network error, unless a test's own call sets
 * testPaidWith (then the receipt is approved, paid with that payment system). Google Pay needs
 * Google Play services, which no host here has: it is not supported.
 */
package com.cloudipsp.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Cloudipsp {
    /** Test hook: null (the default) leaves every payment unpaid; a payment system (e.g. "card") pays. */
    public static volatile String testPaidWith;

    /** The merchant and the web view for 3-D Secure pages, which the stand-in's gateway never sends. */
    public Cloudipsp(int merchantId, CloudipspWebView webView) {
    }

    public static boolean supportsGooglePay(Context context) {
        return false;
    }

    public void pay(Card card, Order order, PayCallback callback) {
        String paidWith = testPaidWith;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paidWith != null) callback.onPaidProcessed(new Receipt("approved", paidWith));
            else callback.onPaidFailure(new Exception.NetworkAccess("No payment gateway"));
        });
    }

    public void googlePayInitialize(Order order, Activity activity, int requestCode, GooglePayCallback callback) {
        throw new IllegalStateException("Google Pay is not supported");
    }

    /** No Google Pay call is ever started here, so no result is ours to complete. */
    public boolean googlePayComplete(int requestCode, Intent data, GooglePayCall call, PayCallback callback) {
        return false;
    }

    public interface PayCallback {
        void onPaidProcessed(Receipt receipt);

        void onPaidFailure(Exception e);
    }

    public interface GooglePayCallback {
        void onGooglePayInitialized(GooglePayCall call);
    }

    public static class Exception extends java.lang.Exception {
        Exception(String message) {
            super(message);
        }

        public static class Failure extends Exception {
            public final String errorCode;
            public final String requestId;

            Failure(String message, String errorCode, String requestId) {
                super(message);
                this.errorCode = errorCode;
                this.requestId = requestId;
            }
        }

        public static class NetworkSecurity extends Exception {
            NetworkSecurity(String message) {
                super(message);
            }
        }

        public static class ServerInternalError extends Exception {
            ServerInternalError(String message) {
                super(message);
            }
        }

        public static class NetworkAccess extends Exception {
            NetworkAccess(String message) {
                super(message);
            }
        }
    }
}
