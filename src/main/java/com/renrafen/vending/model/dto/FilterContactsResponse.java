package com.renrafen.vending.model.dto;

import java.util.List;

/**
 * The contacts that can receive a credit transfer.
 */
public class FilterContactsResponse {
    private List<ContactInfo> contacts;

    public List<ContactInfo> getContacts() {
        return contacts;
    }
}
