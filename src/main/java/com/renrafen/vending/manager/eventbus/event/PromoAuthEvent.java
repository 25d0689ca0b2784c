/*
 * One public final boolean, confirm, is this event's entire payload.
 */
package com.renrafen.vending.manager.eventbus.event;

public class PromoAuthEvent {
    public final boolean confirm;

    public PromoAuthEvent(boolean confirm) {
        this.confirm = confirm;
    }
}
