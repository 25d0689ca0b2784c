/*
 * Holds the display state of one loyalty catalog card, filled through its setters and read back
 * through its getters. The type, image URL and user points can only be set, because this class
 * gives them no getter. Since the fields are private, a subclass reaches them only through these
 * public methods.
 */
package com.renrafen.vending.model.singlerow;

import android.view.View;

import com.renrafen.vending.model.type.LoyaltyCatalogItemType;

/**
 * A card of the loyalty catalog on the first-access screen.
 */
public class SingleCatalogItemCard {
    private LoyaltyCatalogItemType loyaltyCatalogItemType;
    private String mCatalogItemMessage;
    private String mCatalogItemPointThreshold;
    /**
     * This flag is primitive, so a card reads as not unlockable until the setter is called.
     */
    private boolean mCatalogItemUnlockable;
    private String mCatalogItemImageUrl;
    private String mUserCatalogPoints;
    /**
     * Holding a View.OnClickListener ties the card to Android UI code, and a listener that
     * captures a View or an Activity keeps that object reachable for as long as the card is.
     */
    private View.OnClickListener mCatalogItemOnClickListener;

    public void setLoyaltyCatalogItemType(LoyaltyCatalogItemType loyaltyCatalogItemType) {
        this.loyaltyCatalogItemType = loyaltyCatalogItemType;
    }

    public void setmCatalogItemMessage(String mCatalogItemMessage) {
        this.mCatalogItemMessage = mCatalogItemMessage;
    }

    public void setmCatalogItemPointThreshold(String mCatalogItemPointThreshold) {
        this.mCatalogItemPointThreshold = mCatalogItemPointThreshold;
    }

    public void setmCatalogItemUnlockable(boolean mCatalogItemUnlockable) {
        this.mCatalogItemUnlockable = mCatalogItemUnlockable;
    }

    public void setmCatalogItemImageUrl(String mCatalogItemImageUrl) {
        this.mCatalogItemImageUrl = mCatalogItemImageUrl;
    }

    public void setmUserCatalogPoints(String mUserCatalogPoints) {
        this.mUserCatalogPoints = mUserCatalogPoints;
    }

    public void setmCatalogItemOnClickListener(View.OnClickListener mCatalogItemOnClickListener) {
        this.mCatalogItemOnClickListener = mCatalogItemOnClickListener;
    }

    public String getmCatalogItemMessage() {
        return mCatalogItemMessage;
    }

    public String getmCatalogItemPointThreshold() {
        return mCatalogItemPointThreshold;
    }

    public boolean ismCatalogItemUnlockable() {
        return mCatalogItemUnlockable;
    }

    public View.OnClickListener getmCatalogItemOnClickListener() {
        return mCatalogItemOnClickListener;
    }
}
