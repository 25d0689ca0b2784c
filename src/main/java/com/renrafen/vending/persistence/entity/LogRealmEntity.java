/*
 * Persists one logged event as timestamp, event type and payload text, with a flag for entries
 * being sent.
 */
package com.renrafen.vending.persistence.entity;

import io.realm.RealmObject;

/**
 * A logged event waiting to be sent; isSending marks the ones handed out for sending.
 */
public class LogRealmEntity extends RealmObject {

    /**
     * Text, but retainLast100Logs orders rows by its numeric value. Of 130 rows, the 30 lowest are
     * deleted, and a timestamp that does not parse as a number sorts lowest.
     */
    private String timestamp;
    private String eventType;
    private String data;
    private boolean isSending;

    public String getTimestamp() { return timestamp; }
    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
    public String getEventType() { return eventType; }
    public void setEventType(String eventType) { this.eventType = eventType; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public boolean isSending() { return isSending; }
    public void setSending(boolean isSending) { this.isSending = isSending; }
}
