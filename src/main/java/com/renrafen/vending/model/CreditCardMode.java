/*
 * Builds the card payment mode at priority 6. It holds the payment-method type string, the card,
 * and a pre-authorisation amount given after construction. CreditCardMethod holds the card's id,
 * name, number text and icon URL.
 */
package com.renrafen.vending.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Payment with a credit card. Without a card the mode offers to add one.
 */
public class CreditCardMode extends VmMode {

    private final String type;
    private final CreditCardMethod creditCard;
    /**
     * Not final, unlike the other fields: it stays null until setPreAuthAmount is called.
     */
    private BigDecimal preAuthAmount;

    public CreditCardMode(String title, String description, int icon, String paymentMethodType, CreditCardMethod paymentMethod) {
        // Among the priorities of the shown modes, 6 is the highest, so in a list ordered lowest
        // first the card mode comes last.
        super(title, description, icon, 6);
        this.type = paymentMethodType;
        this.creditCard = paymentMethod;
    }

    public String getType() {
        return type;
    }

    public CreditCardMethod getCreditCard() {
        return creditCard;
    }

    public BigDecimal getPreAuthAmount() {
        return preAuthAmount;
    }

    public void setPreAuthAmount(BigDecimal preAuthAmount) {
        this.preAuthAmount = preAuthAmount;
    }

    /**
     * Serializable so that the mode, a Serializable VmMode, can be serialized together with its
     * card.
     */
    public static class CreditCardMethod implements Serializable {
        private final String cardId;
        private final String cardName;
        private final String cardNumber;
        private final String cardIconUrl;

        public CreditCardMethod(String cardId, String cardName, String cardNumber, String cardIconUrl) {
            this.cardId = cardId;
            this.cardName = cardName;
            this.cardNumber = cardNumber;
            this.cardIconUrl = cardIconUrl;
        }

        public String getCardId() {
            return cardId;
        }

        public String getCardName() {
            return cardName;
        }

        public String getCardNumber() {
            return cardNumber;
        }

        public String getCardIconUrl() {
            return cardIconUrl;
        }
    }
}
