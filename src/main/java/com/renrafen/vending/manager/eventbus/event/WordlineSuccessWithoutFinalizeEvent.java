/*
 * An event carrying a single final payment id string, set at construction.
 */
package com.renrafen.vending.manager.eventbus.event;

public class WordlineSuccessWithoutFinalizeEvent {
    public final String paymentId;

    public WordlineSuccessWithoutFinalizeEvent(String paymentId) {
        this.paymentId = paymentId;
    }
}
