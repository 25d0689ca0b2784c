package com.renrafen.vending.model.dto;

import java.util.List;

/**
 * The loyalty catalog of the current wallet with the user's points.
 */
public class LoyaltyCatalogResponse {
    private String loyaltyUserPoints;
    private boolean loyaltyUserFirstAccess;
    private List<LoyaltyCatalogItem> loyaltyCatalogItemList;

    public String getLoyaltyUserPoints() {
        return loyaltyUserPoints;
    }

    public boolean isLoyaltyUserFirstAccess() {
        return loyaltyUserFirstAccess;
    }

    public List<LoyaltyCatalogItem> getLoyaltyCatalogItemList() {
        return loyaltyCatalogItemList;
    }
}
