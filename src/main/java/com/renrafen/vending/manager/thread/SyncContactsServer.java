/*
 * Holds only the contacts loader, and the private constructor keeps the outer class from being
 * instantiated. The loader queries the phone-number table with a two-column projection, so each
 * row is one number and a contact with several numbers is listed several times.
 */
package com.renrafen.vending.manager.thread;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.renrafen.vending.model.dto.ContactInfo;

import java.util.ArrayList;
import java.util.List;

/** Reads the phone contacts that the credit transfer offers, off the main thread. */
public final class SyncContactsServer {

    private SyncContactsServer() {
    }

    /** One contact per phone number of the address book (READ_CONTACTS is granted by the caller). */
    public static class ContactsAsyncTaskLoader extends AsyncTaskLoader<List<ContactInfo>> {

        public ContactsAsyncTaskLoader(Context context) {
            super(context);
        }

        @Override
        protected void onStartLoading() {
            // No result is cached, so every start of the loader queries the address book again.
            forceLoad();
        }

        @Override
        public List<ContactInfo> loadInBackground() {
            List<ContactInfo> contacts = new ArrayList<>();
            String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
            // try-with-resources closes the cursor; a null cursor gives an empty list.
            try (Cursor cursor = getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    ContactInfo contact = new ContactInfo();
                    contact.setName(cursor.getString(0));
                    // Keeps only digits and plus signs: "+39 (02) 123-45" becomes "+390212345".
                    contact.setPhoneNumber(cursor.getString(1).replaceAll("[^+0-9]", ""));
                    contacts.add(contact);
                }
            }
            return contacts;
        }
    }
}
