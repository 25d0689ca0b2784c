/*
 * An event with a single final boolean, accept, set at construction.
 */
package com.renrafen.vending.manager.eventbus.event;

public class OpenPromoAuthWalletDialog {
    public final boolean accept;

    public OpenPromoAuthWalletDialog(boolean accept) {
        this.accept = accept;
    }
}
