/*
 * A saved payment method identified by a contract number, plus the inherited name.
 */
package com.renrafen.vending.model.dto;

public class PaymentMethodXpay extends PaymentMethod {
    private String contractNumber;

    public String getContractNumber() {
        return contractNumber;
    }
}
