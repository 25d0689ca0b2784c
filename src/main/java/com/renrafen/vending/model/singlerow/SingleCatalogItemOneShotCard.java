package com.renrafen.vending.model.singlerow;

/**
 * A catalog card for free products of one kind of vending machine.
 */
public class SingleCatalogItemOneShotCard extends SingleCatalogItemCard {
    private int loyaltyCatalogItemWarmGiftNum;
    private int loyaltyCatalogItemOneShotVmType;

    public void setLoyaltyCatalogItemWarmGiftNum(int loyaltyCatalogItemWarmGiftNum) {
        this.loyaltyCatalogItemWarmGiftNum = loyaltyCatalogItemWarmGiftNum;
    }

    public void setLoyaltyCatalogItemOneShotVmType(int loyaltyCatalogItemOneShotVmType) {
        this.loyaltyCatalogItemOneShotVmType = loyaltyCatalogItemOneShotVmType;
    }
}
