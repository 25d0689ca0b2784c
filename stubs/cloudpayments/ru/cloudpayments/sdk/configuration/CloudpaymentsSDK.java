/*
 * Stand-in for the CloudPayments SDK (ru.cloudpayments.sdk), which no registry here serves. A
 * payment SDK is a billing service and is not rebuilt: its payment screen takes no card and hands
 * back a cancelled result (the app reads the transaction id and status extras by these names), so
 * nothing is ever paid.
 */
package ru.cloudpayments.sdk.configuration;

import android.app.Activity;
import android.content.Intent;

import ru.cloudpayments.sdk.ui.PaymentActivity;

public final class CloudpaymentsSDK {
    private CloudpaymentsSDK() {
    }

    /** Opens the payment screen for the invoice; its result comes back under requestCode. */
    public static void start(Activity activity, int requestCode, String publicId, String amount, String currency,
                             String invoiceId, String accountId, boolean dualMessagePayment) {
        activity.startActivityForResult(new Intent(activity, PaymentActivity.class), requestCode);
    }

    /** Names of the result's extras. */
    public enum IntentKeys {
        TransactionId, TransactionStatus
    }

    public enum TransactionStatus {
        Succeeded, Failed
    }
}
