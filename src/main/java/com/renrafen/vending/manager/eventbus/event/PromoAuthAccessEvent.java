/*
 * An event with one final boolean, confirm, fixed by the constructor.
 */
package com.renrafen.vending.manager.eventbus.event;

public class PromoAuthAccessEvent {
    public final boolean confirm;

    public PromoAuthAccessEvent(boolean confirm) {
        this.confirm = confirm;
    }
}
