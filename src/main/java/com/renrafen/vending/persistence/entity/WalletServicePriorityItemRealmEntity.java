package com.renrafen.vending.persistence.entity;

import io.realm.RealmObject;

/**
 * A service of a wallet, in the order the wallet lists them.
 */
public class WalletServicePriorityItemRealmEntity extends RealmObject {

    private String serviceType;

    public String getServiceType() { return serviceType; }
    public void setServiceType(String serviceType) { this.serviceType = serviceType; }
}
