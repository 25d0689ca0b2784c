/* Stand-in for the Cloudipsp SDK's card (see Cloudipsp): a number, expiry and CVV that CardInputView checked. */
package com.cloudipsp.android;

public class Card {
    private final String number;
    private final int expiryMonth;
    private final int expiryYear;
    private final String cvv;

    Card(String number, int expiryMonth, int expiryYear, String cvv) {
        this.number = number;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cvv = cvv;
    }
}
