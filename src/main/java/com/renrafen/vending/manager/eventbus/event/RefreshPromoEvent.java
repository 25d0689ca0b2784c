/*
 * An event holding one final string, brand, set by its constructor.
 */
package com.renrafen.vending.manager.eventbus.event;

public class RefreshPromoEvent {
    public final String brand;

    public RefreshPromoEvent(String brand) {
        this.brand = brand;
    }
}
