/*
 * Holds one final string, value, set when the event is made.
 */
package com.renrafen.vending.manager.eventbus.event;

public class ValueSelectedEvent {
    public final String value;

    public ValueSelectedEvent(String value) {
        this.value = value;
    }
}
