package com.renrafen.vending.model.dto;

/**
 * A payment method saved for one-click payments.
 */
public abstract class PaymentMethod {
    private String name;

    public String getName() {
        return name;
    }
}
