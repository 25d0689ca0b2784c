/*
 * Stores one promo of a user, with a list of localized title and description entries, one
 * PromoStringsRealmEntity per language. PromoClone keeps only promoId and promoType for use after
 * the Realm is closed.
 */
package com.renrafen.vending.persistence.entity;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * A promo of the user, with its texts per language.
 */
public class PromoRealmEntity extends RealmObject {

    private String userId;
    /**
     * A plain field, not a primary key, so nothing here prevents two rows with the same id.
     */
    private int promoId;
    private String promoType;
    private String promoIcon;
    private String promoExpireTime;
    private Double promoRewardAmount;
    /**
     * Initialized so that an unmanaged promo built in code returns an empty list rather than null
     * before it is copied into Realm.
     */
    private RealmList<PromoStringsRealmEntity> promoStringsList = new RealmList<>();

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public int getPromoId() { return promoId; }
    public void setPromoId(int promoId) { this.promoId = promoId; }
    public String getPromoType() { return promoType; }
    public void setPromoType(String promoType) { this.promoType = promoType; }
    public String getPromoIcon() { return promoIcon; }
    public void setPromoIcon(String promoIcon) { this.promoIcon = promoIcon; }
    public String getPromoExpireTime() { return promoExpireTime; }
    public void setPromoExpireTime(String promoExpireTime) { this.promoExpireTime = promoExpireTime; }
    public Double getPromoRewardAmount() { return promoRewardAmount; }
    public void setPromoRewardAmount(Double promoRewardAmount) { this.promoRewardAmount = promoRewardAmount; }
    public RealmList<PromoStringsRealmEntity> getPromoStringsList() { return promoStringsList; }
    public void setPromoStringsList(RealmList<PromoStringsRealmEntity> promoStringsList) { this.promoStringsList = promoStringsList; }
}
