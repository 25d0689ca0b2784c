package com.renrafen.vending.persistence.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A vending machine whose Bluetooth address may only be connected through NFC.
 */
public class BlackListRealmEntity extends RealmObject {

    @PrimaryKey
    private String bleAddress;

    public String getBleAddress() { return bleAddress; }
    public void setBleAddress(String bleAddress) { this.bleAddress = bleAddress; }
}
