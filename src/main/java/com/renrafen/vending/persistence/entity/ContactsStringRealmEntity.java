/*
 * Holds one user's contact lists as two JSON strings, one per source, together with a flag for
 * whether they were sent.
 */
package com.renrafen.vending.persistence.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The contacts of a user as JSON, from the phone and from Facebook.
 */
public class ContactsStringRealmEntity extends RealmObject {

    /**
     * The primary key lets each user id have at most one record, so both JSON strings and the flag
     * are kept together.
     */
    @PrimaryKey
    private String userId;
    private String jsonContacs;
    private String jsonContacsFB;
    private Boolean sent;

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getJsonContacs() { return jsonContacs; }
    public void setJsonContacs(String jsonContacs) { this.jsonContacs = jsonContacs; }
    public String getJsonContacsFB() { return jsonContacsFB; }
    public void setJsonContacsFB(String jsonContacsFB) { this.jsonContacsFB = jsonContacsFB; }
    public Boolean getSent() { return sent; }
    public void setSent(Boolean sent) { this.sent = sent; }
}
