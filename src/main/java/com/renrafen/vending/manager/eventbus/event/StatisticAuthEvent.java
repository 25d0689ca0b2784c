/*
 * An event with one final boolean, confirm, set when constructed.
 */
package com.renrafen.vending.manager.eventbus.event;

public class StatisticAuthEvent {
    public final boolean confirm;

    public StatisticAuthEvent(boolean confirm) {
        this.confirm = confirm;
    }
}
