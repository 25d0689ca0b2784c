package com.renrafen.vending.model.dto;

/**
 * One loyalty catalog item with its detail text and HTML page.
 */
public class LoyaltyCatalogItemResponse {
    private LoyaltyCatalogItem loyaltyCatalogItem;
    private String loyaltyCatalogItemDetailMessage;
    private String loyaltyCatalogItemHtml;

    public LoyaltyCatalogItem getLoyaltyCatalogItem() {
        return loyaltyCatalogItem;
    }

    public String getLoyaltyCatalogItemDetailMessage() {
        return loyaltyCatalogItemDetailMessage;
    }

    public String getLoyaltyCatalogItemHtml() {
        return loyaltyCatalogItemHtml;
    }
}
