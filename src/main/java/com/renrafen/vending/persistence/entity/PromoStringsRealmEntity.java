/*
 * Holds one language's text of a promo, reached through PromoRealmEntity.promoStringsList.
 */
package com.renrafen.vending.persistence.entity;

import io.realm.RealmObject;

/**
 * The title and description of a promo in one language.
 */
public class PromoStringsRealmEntity extends RealmObject {

    /**
     * Nothing here keeps lang unique, so a promo's list may hold two entries for the same
     * language.
     */
    private String lang;
    private String promoTitle;
    private String promoDescription;

    public String getLang() { return lang; }
    public void setLang(String lang) { this.lang = lang; }
    public String getPromoTitle() { return promoTitle; }
    public void setPromoTitle(String promoTitle) { this.promoTitle = promoTitle; }
    public String getPromoDescription() { return promoDescription; }
    public void setPromoDescription(String promoDescription) { this.promoDescription = promoDescription; }
}
