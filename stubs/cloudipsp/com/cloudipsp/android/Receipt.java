/* Stand-in for the Cloudipsp SDK's receipt (see Cloudipsp): the payment's status and the payment system used. */
package com.cloudipsp.android;

public class Receipt {
    public final String status;
    public final String paymentSystem;

    Receipt(String status, String paymentSystem) {
        this.status = status;
        this.paymentSystem = paymentSystem;
    }
}
