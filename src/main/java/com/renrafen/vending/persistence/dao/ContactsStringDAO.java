/*
 * Stores per-user contact lists in Realm as raw JSON strings: one row per logged-in user, with a
 * phone-contacts column and a Facebook-contacts column. Both save methods write asynchronously and
 * find the row through getContactsStringByUserId, which resolves it from the currently logged
 * user. On the read side, only the Facebook JSON is parsed back into ContactInfo objects.
 */
package com.renrafen.vending.persistence.dao;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renrafen.vending.model.dto.ContactInfo;
import com.renrafen.vending.persistence.entity.ContactsStringRealmEntity;
import com.renrafen.vending.persistence.realm.RealmManager;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class ContactsStringDAO {

    private static final String TAG = "ContactsStringDAO";

    public static final String SYNC = "SYNC";
    public static final String UPDATE = "UPDATE";
    public static final String RELOAD = "RELOAD";


    public static void saveContactsString(String jsonPhoneContacts){

        try (Realm realm = Realm.getDefaultInstance()) {

            // The outer instance only queues the write, and the transaction runs on a background
            // Realm. The method therefore returns before the data is stored, and Realm requires
            // the calling thread to have a Looper for this async call.
            realm.executeTransactionAsync(bgRealm -> {

                // The user id is read inside the background block, so it reflects whoever is
                // logged in when the transaction runs.
                String userId = UserDAO.getLoggedUserId();

                ContactsStringRealmEntity contactsStringRealmEntity = getContactsStringByUserId(bgRealm, userId);

                // An existing row gets only its phone column replaced, so any Facebook JSON
                // already stored is kept. With no logged user, nothing is written.
                if(contactsStringRealmEntity != null) {
                    contactsStringRealmEntity.setJsonContacs(jsonPhoneContacts);
                } else {
                    if (userId != null) {
                        ContactsStringRealmEntity contactsString = new ContactsStringRealmEntity();
                        contactsString.setUserId(userId);
                        contactsString.setJsonContacs(jsonPhoneContacts);

                        bgRealm.copyToRealmOrUpdate(contactsString);
                    }
                }

            });
        }
    }


    public static void saveContactsFBString(String jsonFBContacts){

        try (Realm realm = Realm.getDefaultInstance()) {

            realm.executeTransactionAsync(bgRealm -> {

                String userId = UserDAO.getLoggedUserId();

                ContactsStringRealmEntity contactsStringRealmEntity = getContactsStringByUserId(bgRealm, userId);

                if(contactsStringRealmEntity != null) {
                    contactsStringRealmEntity.setJsonContacsFB(jsonFBContacts);
                } else {
                    if (userId != null) {
                        ContactsStringRealmEntity contactsString = new ContactsStringRealmEntity();
                        contactsString.setUserId(userId);
                        contactsString.setJsonContacsFB(jsonFBContacts);

                        bgRealm.copyToRealmOrUpdate(contactsString);
                    }
                }

            });
        }
    }

    /**
     * The id argument is only checked for null. The lookup itself always uses
     * UserDAO.getLoggedUserId(), in the realm passed in.
     */
    public static ContactsStringRealmEntity getContactsStringByUserId(Realm realm, String id){
        if (id != null){
            String userId = UserDAO.getLoggedUserId();
            return RealmManager.INSTANCE.getContactsStringsByUserId(userId, realm);
        }
        return null;
    }

    /**
     * Returns an empty list when no row exists or when the stored Facebook JSON is null, since
     * Gson returns null for null input. Malformed JSON throws JsonSyntaxException to the caller.
     */
    public static List<ContactInfo> getContactsFacebookList(){

        Gson gson = new Gson();

        try (Realm realm = Realm.getDefaultInstance()) {

            String userId = UserDAO.getLoggedUserId();

            ContactsStringRealmEntity contactsString = getContactsStringByUserId(realm, userId);

            if(contactsString!=null) {

                List<ContactInfo> contactsList = gson.fromJson(contactsString.getJsonContacsFB(), new TypeToken<ArrayList<ContactInfo>>() {}.getType());

                if(contactsList != null){
                    return contactsList;
                }

            }
        }

        return new ArrayList<>();
    }


    /**
     * Deletes the rows of every user synchronously on the calling thread, unlike the async save
     * methods.
     */
    public static void deleteContacts() {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            realm.where(ContactsStringRealmEntity.class).findAll().deleteAllFromRealm();
            realm.commitTransaction();
        }

    }

}
