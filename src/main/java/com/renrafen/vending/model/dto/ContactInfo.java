package com.renrafen.vending.model.dto;

/**
 * A friend or phone contact offered for a credit transfer.
 */
public class ContactInfo {
    private String fbId;

    public void setFbId(String fbId) {
        this.fbId = fbId;
    }
}
