/*
 * Holds one club that a SELECT_CLUB notification lets the user choose, tied to the notification by
 * id rather than by a Realm link.
 */
package com.renrafen.vending.persistence.entity;

import io.realm.RealmObject;

/**
 * A club the user can choose in a SELECT_CLUB notification.
 */
public class SelectClubNotificationRealmEntity extends RealmObject {

    /**
     * getNotificationsClubById returns every row with this id, so all the clubs offered by one
     * notification share it.
     */
    private Integer notificationId;
    private String clubName;
    private Integer clubId;

    public Integer getNotificationId() { return notificationId; }
    public void setNotificationId(Integer notificationId) { this.notificationId = notificationId; }
    public String getClubName() { return clubName; }
    public void setClubName(String clubName) { this.clubName = clubName; }
    public Integer getClubId() { return clubId; }
    public void setClubId(Integer clubId) { this.clubId = clubId; }
}
