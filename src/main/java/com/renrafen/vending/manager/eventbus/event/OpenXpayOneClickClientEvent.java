/*
 * Carries a single XPay init response in a public final field, with no other state or behaviour.
 */
package com.renrafen.vending.manager.eventbus.event;

import com.renrafen.vending.model.dto.XPayInitResponse;

public class OpenXpayOneClickClientEvent {
    public final XPayInitResponse xPayInitResponse;

    public OpenXpayOneClickClientEvent(XPayInitResponse xPayInitResponse) {
        this.xPayInitResponse = xPayInitResponse;
    }
}
