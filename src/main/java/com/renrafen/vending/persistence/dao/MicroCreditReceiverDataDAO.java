package com.renrafen.vending.persistence.dao;

import com.renrafen.vending.persistence.entity.MicroCreditReceiverDataRealmEntity;

import io.realm.Realm;

/**
 * The recipient and amount of the credit transfer being made.
 */
public class MicroCreditReceiverDataDAO {

    public static MicroCreditReceiverDataRealmEntity getMicroCreditData(Realm realm) {
        return realm.where(MicroCreditReceiverDataRealmEntity.class).findFirst();
    }
}
