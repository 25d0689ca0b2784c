/*
 * Describes one loyalty reward with its type, point threshold, image, and discount or gift
 * figures. All of these are read-only except the user's point balance, which alone has a setter
 * and can change after the item is read. Serializable lets an item travel inside the Serializable
 * catalog response, and the enum type field serializes by its constant name.
 */
package com.renrafen.vending.model.dto;

import com.renrafen.vending.model.type.LoyaltyCatalogItemType;

import java.io.Serializable;

/**
 * A reward of the loyalty catalog: a discount on a kind of vending machine, or one-shot free
 * products, unlocked at a point threshold.
 */
public class LoyaltyCatalogItem implements Serializable {
    private int loyaltyCatalogItemId;
    private LoyaltyCatalogItemType loyaltyCatalogItemType;
    /**
     * This is text, not a number, so any numeric comparison with points must parse it first.
     */
    private String loyaltyCatalogItemPointThreshold;
    /**
     * Primitive, so it reads false whenever the value was never set.
     */
    private boolean loyaltyCatalogItemUnlockable;
    private String loyaltyCatalogItemImageUrl;
    /**
     * The int fields read 0 when unset, while the boxed discount and days stay null.
     */
    private int loyaltyCatalogItemDiscountVMType;
    private Integer loyaltyCatalogItemDiscount;
    private Integer loyaltyCatalogItemDays;
    private int loyaltyCatalogItemOneShotVmType;
    private int loyaltyCatalogItemWarmGiftNum;
    private String loyaltyUserCatalogPoints;

    public int getLoyaltyCatalogItemId() {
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

    public String getLoyaltyCatalogItemImageUrl() {
        return loyaltyCatalogItemImageUrl;
    }

    public int getLoyaltyCatalogItemDiscountVMType() {
        return loyaltyCatalogItemDiscountVMType;
    }

    public Integer getLoyaltyCatalogItemDiscount() {
        return loyaltyCatalogItemDiscount;
    }

    public Integer getLoyaltyCatalogItemDays() {
        return loyaltyCatalogItemDays;
    }

    public int getLoyaltyCatalogItemOneShotVmType() {
        return loyaltyCatalogItemOneShotVmType;
    }

    public int getLoyaltyCatalogItemWarmGiftNum() {
        return loyaltyCatalogItemWarmGiftNum;
    }

    public String getLoyaltyUserCatalogPoints() {
        return loyaltyUserCatalogPoints;
    }

    public void setLoyaltyUserCatalogPoints(String loyaltyUserCatalogPoints) {
        this.loyaltyUserCatalogPoints = loyaltyUserCatalogPoints;
    }
}
