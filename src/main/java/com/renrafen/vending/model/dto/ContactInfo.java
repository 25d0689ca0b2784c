package com.renrafen.vending.model.dto;

/**
 * A friend or phone contact offered for a credit transfer.
 */
public class ContactInfo {
    private String fbId;
    private String name;
    private String phoneNumber;

    public void setFbId(String fbId) {
        this.fbId = fbId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
