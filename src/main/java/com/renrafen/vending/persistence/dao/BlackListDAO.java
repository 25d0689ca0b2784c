package com.renrafen.vending.persistence.dao;

import com.renrafen.vending.persistence.entity.BlackListRealmEntity;

import io.realm.Realm;

/**
 * Vending machines that are reached through NFC only, by Bluetooth address.
 */
public class BlackListDAO {

    public static boolean checkBleAddressInBlackList(String bleAddress) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(BlackListRealmEntity.class).equalTo("bleAddress", bleAddress).findFirst() != null;
        }
    }
}
