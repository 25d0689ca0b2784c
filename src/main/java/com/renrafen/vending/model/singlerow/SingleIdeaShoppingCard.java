/*
 * Mutable card data set field by field and read back through getters; nothing is validated, so
 * every field stays null until its setter runs.
 */
package com.renrafen.vending.model.singlerow;

import android.view.View;

/**
 * A product card of the shop's catalogue (MatipayShoppingFragment).
 */
public class SingleIdeaShoppingCard {
    /**
     * Boxed, so a card without a price reads back null rather than 0.0; callers must check before
     * unboxing.
     */
    private Double cardPrice;
    private String cardUrl;
    private String cardCode;
    private String cardCurrency;
    /**
     * Held by reference and returned as is; the card itself never invokes it.
     */
    private View.OnClickListener cardOnClickListener;

    public void setCardPrice(Double cardPrice) {
        this.cardPrice = cardPrice;
    }

    public void setCardUrl(String cardUrl) {
        this.cardUrl = cardUrl;
    }

    public void setCardCode(String cardCode) {
        this.cardCode = cardCode;
    }

    public void setCardCurrency(String cardCurrency) {
        this.cardCurrency = cardCurrency;
    }

    public void setCardOnClickListener(View.OnClickListener cardOnClickListener) {
        this.cardOnClickListener = cardOnClickListener;
    }

    public Double getCardPrice() {
        return cardPrice;
    }

    public String getCardUrl() {
        return cardUrl;
    }

    public String getCardCurrency() {
        return cardCurrency;
    }

    public View.OnClickListener getCardOnClickListener() {
        return cardOnClickListener;
    }
}
