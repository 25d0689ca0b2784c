package com.renrafen.vending.util.comparator;

import com.renrafen.vending.model.dto.ContactInfo;

import java.util.Comparator;

/** Orders contacts by name, ignoring case; contacts without a name come last. */
public class ContactInfoComparator implements Comparator<ContactInfo> {

    @Override
    public int compare(ContactInfo a, ContactInfo b) {
        if (a.getName() == null || b.getName() == null)
            return a.getName() == null ? (b.getName() == null ? 0 : 1) : -1;
        return a.getName().compareToIgnoreCase(b.getName());
    }
}
