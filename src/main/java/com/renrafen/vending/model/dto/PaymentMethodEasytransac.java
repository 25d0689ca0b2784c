/*
 * A saved payment method identified by an alias and a client id, plus the inherited name.
 */
package com.renrafen.vending.model.dto;

public class PaymentMethodEasytransac extends PaymentMethod {
    private String alias;
    private String clientId;

    public String getAlias() {
        return alias;
    }

    public String getClientId() {
        return clientId;
    }
}
