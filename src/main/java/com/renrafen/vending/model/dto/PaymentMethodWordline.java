/*
 * A saved payment method carrying one id besides the inherited name.
 */
package com.renrafen.vending.model.dto;

public class PaymentMethodWordline extends PaymentMethod {
    private String id;

    public String getId() {
        return id;
    }
}
