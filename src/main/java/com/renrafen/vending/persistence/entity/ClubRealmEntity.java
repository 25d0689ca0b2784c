package com.renrafen.vending.persistence.entity;

import io.realm.RealmObject;

/**
 * The club of a wallet, as the last CLUB_EVENT notification set it.
 */
public class ClubRealmEntity extends RealmObject {

    private String clubName;

    public String getClubName() { return clubName; }
    public void setClubName(String clubName) { this.clubName = clubName; }
}
