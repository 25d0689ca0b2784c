/*
 * Carries one XPay init response in a public final field, set once by the constructor.
 */
package com.renrafen.vending.manager.eventbus.event;

import com.renrafen.vending.model.dto.XPayInitResponse;

public class StartGpayPaymentProcessEvent {
    public final XPayInitResponse xPayInitResponse;

    public StartGpayPaymentProcessEvent(XPayInitResponse xPayInitResponse) {
        this.xPayInitResponse = xPayInitResponse;
    }
}
