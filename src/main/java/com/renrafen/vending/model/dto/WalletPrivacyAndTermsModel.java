/*
 * Stores five consent flags as primitive booleans, each with an is-getter and a setter. Because
 * the fields are primitive, a flag that was never set reads as false, so an unset flag can't be
 * told apart from one set to false. The setters change the flags in place, so any other reference
 * to the same object sees the change.
 */
package com.renrafen.vending.model.dto;

/**
 * The consents of the user for one wallet.
 */
public class WalletPrivacyAndTermsModel {
    /**
     * All five flags start as false, and the setters are the only way this class changes them.
     */
    private boolean legalContentAccepted;
    private boolean personalDataElaboration;
    private boolean personalDataTransfer;
    private boolean promotionalCommunication;
    private boolean promotionalNoProfilingCommunication;

    public boolean isLegalContentAccepted() {
        return legalContentAccepted;
    }

    public void setLegalContentAccepted(boolean legalContentAccepted) {
        this.legalContentAccepted = legalContentAccepted;
    }

    public boolean isPersonalDataElaboration() {
        return personalDataElaboration;
    }

    public void setPersonalDataElaboration(boolean personalDataElaboration) {
        this.personalDataElaboration = personalDataElaboration;
    }

    public boolean isPersonalDataTransfer() {
        return personalDataTransfer;
    }

    public void setPersonalDataTransfer(boolean personalDataTransfer) {
        this.personalDataTransfer = personalDataTransfer;
    }

    public boolean isPromotionalCommunication() {
        return promotionalCommunication;
    }

    public void setPromotionalCommunication(boolean promotionalCommunication) {
        this.promotionalCommunication = promotionalCommunication;
    }

    public boolean isPromotionalNoProfilingCommunication() {
        return promotionalNoProfilingCommunication;
    }

    public void setPromotionalNoProfilingCommunication(boolean promotionalNoProfilingCommunication) {
        this.promotionalNoProfilingCommunication = promotionalNoProfilingCommunication;
    }
}
