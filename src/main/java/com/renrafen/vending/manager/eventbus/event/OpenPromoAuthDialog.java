/*
 * An event holding one final string, type, chosen by the poster.
 */
package com.renrafen.vending.manager.eventbus.event;

public class OpenPromoAuthDialog {
    public final String type;

    public OpenPromoAuthDialog(String type) {
        this.type = type;
    }
}
