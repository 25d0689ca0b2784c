package com.renrafen.vending.model.dto;

public class PaymentMethodEasytransac extends PaymentMethod {
    private String alias;

    public String getAlias() {
        return alias;
    }
}
