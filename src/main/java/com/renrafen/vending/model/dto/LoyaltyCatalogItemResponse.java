package com.renrafen.vending.model.dto;

/**
 * One item of the loyalty catalog with the user's points.
 */
public class LoyaltyCatalogItemResponse {
    private LoyaltyCatalogItem loyaltyCatalogItem;
    private String loyaltyUserCatalogPoints;

    public LoyaltyCatalogItem getLoyaltyCatalogItem() {
        return loyaltyCatalogItem;
    }

    public String getLoyaltyUserCatalogPoints() {
        return loyaltyUserCatalogPoints;
    }
}
