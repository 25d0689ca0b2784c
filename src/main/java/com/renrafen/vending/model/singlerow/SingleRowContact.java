/*
 * Holds a contact's name and surname as given to the constructor; there are no setters, so both
 * values are fixed once the row exists, and either may be null.
 */
package com.renrafen.vending.model.singlerow;

/**
 * A contact row of the contact list.
 */
public class SingleRowContact {
    private String contactName;
    private String contactSurname;

    public String getContactName() {
        return contactName;
    }

    public String getContactSurname() {
        return contactSurname;
    }

    public SingleRowContact(String contactName, String contactSurname) {
        this.contactName = contactName;
        this.contactSurname = contactSurname;
    }
}
