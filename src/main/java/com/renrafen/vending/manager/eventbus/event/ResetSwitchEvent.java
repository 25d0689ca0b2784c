/*
 * Holds one final string, type, fixed when the event is built.
 */
package com.renrafen.vending.manager.eventbus.event;

public class ResetSwitchEvent {
    public final String type;

    public ResetSwitchEvent(String type) {
        this.type = type;
    }
}
