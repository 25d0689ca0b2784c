/*
 * Carries one message string, private and final, readable only through its getter.
 */
package com.renrafen.vending.manager.eventbus.event;

public class PenPaymentErrorAlert {
    private final String message;

    public PenPaymentErrorAlert(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
