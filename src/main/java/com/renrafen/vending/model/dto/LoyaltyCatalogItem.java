package com.renrafen.vending.model.dto;

import com.renrafen.vending.model.type.LoyaltyCatalogItemType;

/**
 * An item of the loyalty catalog: a discount or a one-shot gift unlocked with points. The
 * threshold and the user's points are numbers sent as text.
 */
public class LoyaltyCatalogItem {
    private String loyaltyCatalogItemId;
    private LoyaltyCatalogItemType loyaltyCatalogItemType;
    private String loyaltyCatalogItemPointThreshold;
    private boolean loyaltyCatalogItemUnlockable;
    private String loyaltyCatalogItemDiscount;
    private int loyaltyCatalogItemDiscountVMType;
    private int loyaltyCatalogItemOneShotVmType;
    private int loyaltyCatalogItemWarmGiftNum;
    private String loyaltyCatalogItemDays;
    private String loyaltyCatalogItemDetailMessage;
    private String loyaltyCatalogItemHtml;
    private String loyaltyCatalogItemImageUrl;
    private String loyaltyUserCatalogPoints;

    public String getLoyaltyCatalogItemId() {
        return loyaltyCatalogItemId;
    }

    public LoyaltyCatalogItemType getLoyaltyCatalogItemType() {
        return loyaltyCatalogItemType;
    }

    public String getLoyaltyCatalogItemPointThreshold() {
        return loyaltyCatalogItemPointThreshold;
    }

    public boolean isLoyaltyCatalogItemUnlockable() {
        return loyaltyCatalogItemUnlockable;
    }

    public String getLoyaltyCatalogItemDiscount() {
        return loyaltyCatalogItemDiscount;
    }

    public int getLoyaltyCatalogItemDiscountVMType() {
        return loyaltyCatalogItemDiscountVMType;
    }

    public int getLoyaltyCatalogItemOneShotVmType() {
        return loyaltyCatalogItemOneShotVmType;
    }

    public int getLoyaltyCatalogItemWarmGiftNum() {
        return loyaltyCatalogItemWarmGiftNum;
    }

    public String getLoyaltyCatalogItemDays() {
        return loyaltyCatalogItemDays;
    }

    public String getLoyaltyCatalogItemDetailMessage() {
        return loyaltyCatalogItemDetailMessage;
    }

    public String getLoyaltyCatalogItemHtml() {
        return loyaltyCatalogItemHtml;
    }

    public String getLoyaltyCatalogItemImageUrl() {
        return loyaltyCatalogItemImageUrl;
    }

    public String getLoyaltyUserCatalogPoints() {
        return loyaltyUserCatalogPoints;
    }

    public void setLoyaltyUserCatalogPoints(String loyaltyUserCatalogPoints) {
        this.loyaltyUserCatalogPoints = loyaltyUserCatalogPoints;
    }
}
