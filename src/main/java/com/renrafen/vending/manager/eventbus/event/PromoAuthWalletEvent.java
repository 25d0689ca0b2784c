/*
 * Carries only the confirm flag, a final boolean set at construction.
 */
package com.renrafen.vending.manager.eventbus.event;

public class PromoAuthWalletEvent {
    public final boolean confirm;

    public PromoAuthWalletEvent(boolean confirm) {
        this.confirm = confirm;
    }
}
