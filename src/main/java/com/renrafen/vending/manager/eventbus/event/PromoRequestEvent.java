/*
 * Holds a promo id as an int plus a type and a reward amount, the amount kept as a string; all
 * three are final.
 */
package com.renrafen.vending.manager.eventbus.event;

public class PromoRequestEvent {
    public final int promoId;
    public final String type;
    public final String promoRewardAmount;

    public PromoRequestEvent(int promoId, String type, String promoRewardAmount) {
        this.promoId = promoId;
        this.type = type;
        this.promoRewardAmount = promoRewardAmount;
    }
}
