/*
 * An immutable event pairing an int promo id with a string promo type.
 */
package com.renrafen.vending.manager.eventbus.event;

public class PromoDetailEvent {
    public final int promoId;
    public final String promoType;

    public PromoDetailEvent(int promoId, String promoType) {
        this.promoId = promoId;
        this.promoType = promoType;
    }
}
