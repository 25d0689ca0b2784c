package com.renrafen.vending.model.singlerow;

/**
 * A catalog card for a discount on one kind of vending machine, for some days.
 */
public class SingleCatalogItemDiscountCard extends SingleCatalogItemCard {
    private int mCatalogItemDiscountVMType;
    private Integer mCatalogItemDays;
    private Integer mCatalogItemDiscount;

    public void setmCatalogItemDiscountVMType(int mCatalogItemDiscountVMType) {
        this.mCatalogItemDiscountVMType = mCatalogItemDiscountVMType;
    }

    public void setmCatalogItemDays(Integer mCatalogItemDays) {
        this.mCatalogItemDays = mCatalogItemDays;
    }

    public void setmCatalogItemDiscount(Integer mCatalogItemDiscount) {
        this.mCatalogItemDiscount = mCatalogItemDiscount;
    }
}
