/*
 * Stores one row of consent flags per user and wallet brand. savePrivacyAndTerms inserts a row,
 * and getPrivacyAndTerms reads back the first row of a brand.
 */
package com.renrafen.vending.persistence.entity;

import io.realm.RealmObject;

/**
 * The consents of a user: brand "99" for the app, one row per wallet brand.
 */
public class PrivacyAndTermsRealmEntity extends RealmObject {

    /**
     * No primary key, so copyToRealm in savePrivacyAndTerms adds a new row on each call rather
     * than replacing an earlier one. getPrivacyAndTerms filters on walletBrand alone.
     */
    private String userId;
    private String walletBrand;
    /**
     * Primitive booleans are required columns that start false, so a consent never set reads as
     * not given. Unlike the boxed Boolean fields of other entities, none of these can be null.
     */
    private boolean legalContentAccepted;
    private boolean personalDataElaboration;
    private boolean personalDataTransfer;
    private boolean promotionalCommunication;
    private boolean promotionalNoProfilingCommunication;

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getWalletBrand() { return walletBrand; }
    public void setWalletBrand(String walletBrand) { this.walletBrand = walletBrand; }
    public boolean getLegalContentAccepted() { return legalContentAccepted; }
    public void setLegalContentAccepted(boolean legalContentAccepted) { this.legalContentAccepted = legalContentAccepted; }
    public boolean getPersonalDataElaboration() { return personalDataElaboration; }
    public void setPersonalDataElaboration(boolean personalDataElaboration) { this.personalDataElaboration = personalDataElaboration; }
    public boolean getPersonalDataTransfer() { return personalDataTransfer; }
    public void setPersonalDataTransfer(boolean personalDataTransfer) { this.personalDataTransfer = personalDataTransfer; }
    public boolean getPromotionalCommunication() { return promotionalCommunication; }
    public void setPromotionalCommunication(boolean promotionalCommunication) { this.promotionalCommunication = promotionalCommunication; }
    public boolean getPromotionalNoProfilingCommunication() { return promotionalNoProfilingCommunication; }
    public void setPromotionalNoProfilingCommunication(boolean promotionalNoProfilingCommunication) { this.promotionalNoProfilingCommunication = promotionalNoProfilingCommunication; }
}
