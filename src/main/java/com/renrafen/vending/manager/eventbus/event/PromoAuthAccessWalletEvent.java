/*
 * Holds a single immutable boolean, confirm, given when the event is made.
 */
package com.renrafen.vending.manager.eventbus.event;

public class PromoAuthAccessWalletEvent {
    public final boolean confirm;

    public PromoAuthAccessWalletEvent(boolean confirm) {
        this.confirm = confirm;
    }
}
