package com.renrafen.vending.persistence.entity;

import io.realm.RealmObject;

/**
 * A promo active on the connected vending machine.
 */
public class PromoVmRealmEntity extends RealmObject {

    private String type;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
}
