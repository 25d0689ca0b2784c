/*
 * Wraps one XPay init response in a public final field, fixed when the event is created.
 */
package com.renrafen.vending.manager.eventbus.event;

import com.renrafen.vending.model.dto.XPayInitResponse;

public class OpenXpayFirstPaymentEvent {
    public final XPayInitResponse xPayInitResponse;

    public OpenXpayFirstPaymentEvent(XPayInitResponse xPayInitResponse) {
        this.xPayInitResponse = xPayInitResponse;
    }
}
