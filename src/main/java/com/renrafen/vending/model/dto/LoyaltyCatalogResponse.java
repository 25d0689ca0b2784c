package com.renrafen.vending.model.dto;

import java.io.Serializable;
import java.util.List;

/**
 * The loyalty catalog with the user's points; handed to the first-access screen as an extra.
 */
public class LoyaltyCatalogResponse implements Serializable {
    private boolean loyaltyUserFirstAccess;
    private String loyaltyUserPoints;
    private List<LoyaltyCatalogItem> loyaltyCatalogItemList;

    public boolean isLoyaltyUserFirstAccess() {
        return loyaltyUserFirstAccess;
    }

    public String getLoyaltyUserPoints() {
        return loyaltyUserPoints;
    }

    public List<LoyaltyCatalogItem> getLoyaltyCatalogItemList() {
        return loyaltyCatalogItemList;
    }
}
