package com.renrafen.vending.persistence.entity;

import io.realm.RealmObject;

/**
 * A service a wallet offers; type is a ServiceListType name.
 */
public class WalletServiceRealmEntity extends RealmObject {

    private String type;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
}
