/*
 * Carries one payment id string, fixed at construction and left unchecked.
 */
package com.renrafen.vending.manager.eventbus.event;

public class GenericSuccessWithoutFinalize {
    public final String paymentId;

    public GenericSuccessWithoutFinalize(String paymentId) {
        this.paymentId = paymentId;
    }
}
