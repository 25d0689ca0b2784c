/*
 * Stand-in for the CloudPayments SDK (ru.cloudpayments.sdk), which no registry here serves. A
 * payment SDK is a billing service and is not rebuilt; the app reads only the names of the result
 * its payment screen hands back (the transaction id and status extras), and nothing here starts a
 * payment, so none is ever paid.
 */
package ru.cloudpayments.sdk.configuration;

public final class CloudpaymentsSDK {
    private CloudpaymentsSDK() {
    }

    /** Names of the result's extras. */
    public enum IntentKeys {
        TransactionId, TransactionStatus
    }

    public enum TransactionStatus {
        Succeeded, Failed
    }
}
