/*
 * A saved payment method identified by a token, plus the inherited name.
 */
package com.renrafen.vending.model.dto;

public class PaymentMethodCloudpayments extends PaymentMethod {
    private String token;

    public String getToken() {
        return token;
    }
}
