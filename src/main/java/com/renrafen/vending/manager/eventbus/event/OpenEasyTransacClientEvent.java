/*
 * An immutable pair of strings, a url and a payment id, set by the constructor and exposed only
 * through read-only getters.
 */
package com.renrafen.vending.manager.eventbus.event;

public class OpenEasyTransacClientEvent {
    private final String url;
    private final String paymentId;

    public OpenEasyTransacClientEvent(String url, String paymentId) {
        this.url = url;
        this.paymentId = paymentId;
    }

    public String getUrl() {
        return url;
    }

    public String getPaymentId() {
        return paymentId;
    }
}
