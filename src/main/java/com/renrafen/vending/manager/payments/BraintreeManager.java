package com.renrafen.vending.manager.payments;

import com.renrafen.vending.model.type.TypePayment;

import java.util.Locale;

public class BraintreeManager {

    /**
     * The payment method as the server names it (TypePayment): PayPal and Google Pay by name, any
     * card brand as CREDIT_CARD. Null stays null.
     */
    public static String convertToServerTransactionType(String paymentMethodType) {
        if (paymentMethodType == null) {
            return null;
        }
        String type = paymentMethodType.replaceAll("[^A-Za-z]", "").toUpperCase(Locale.ROOT);
        if (type.equals("PAYPAL")) {
            return TypePayment.PAYPAL.name();
        } else if (type.equals("GOOGLEPAY")) {
            return TypePayment.GOOGLE_PAY.name();
        }
        return TypePayment.CREDIT_CARD.name();
    }
}
