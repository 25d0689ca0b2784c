/*
 * Mutable holder for one promo row, filled through setters; nothing is validated, and every field
 * starts null or, for promoActive, false.
 */
package com.renrafen.vending.model.singlerow;

import android.view.View;

/**
 * A promo row of the discounts and promos list.
 */
public class SingleRowPromo {
    private String promoType;
    /**
     * Kept as text, so the expiry is shown as given and never parsed or compared here.
     */
    private String promoExpireTime;
    private String promoIcon;
    /**
     * Held by reference and returned as is; the row never invokes it itself.
     */
    private View.OnClickListener clickListener;
    /**
     * Read with getPromoActive rather than an is-prefixed getter; false until setPromoActive runs.
     */
    private boolean promoActive;
    private String promoTitle;
    private String promoDescription;
    private String promoRewardAmount;

    public void setPromoType(String promoType) {
        this.promoType = promoType;
    }

    public String getPromoExpireTime() {
        return promoExpireTime;
    }

    public void setPromoExpireTime(String promoExpireTime) {
        this.promoExpireTime = promoExpireTime;
    }

    public void setPromoIcon(String promoIcon) {
        this.promoIcon = promoIcon;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public boolean getPromoActive() {
        return promoActive;
    }

    public void setPromoActive(boolean promoActive) {
        this.promoActive = promoActive;
    }

    public String getPromoTitle() {
        return promoTitle;
    }

    public void setPromoTitle(String promoTitle) {
        this.promoTitle = promoTitle;
    }

    public String getPromoDescription() {
        return promoDescription;
    }

    public void setPromoDescription(String promoDescription) {
        this.promoDescription = promoDescription;
    }

    public void setPromoRewardAmount(String promoRewardAmount) {
        this.promoRewardAmount = promoRewardAmount;
    }
}
