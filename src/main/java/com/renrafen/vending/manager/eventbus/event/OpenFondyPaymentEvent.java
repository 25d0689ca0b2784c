/*
 * Wraps one Fondy init response in a private final field that only the getter reads; nothing else
 * is stored.
 */
package com.renrafen.vending.manager.eventbus.event;

import com.renrafen.vending.model.dto.FondyInitResponse;

public class OpenFondyPaymentEvent {
    private final FondyInitResponse fondyInitResponse;

    public OpenFondyPaymentEvent(FondyInitResponse fondyInitResponse) {
        this.fondyInitResponse = fondyInitResponse;
    }

    public FondyInitResponse getFondyInitResponse() {
        return fondyInitResponse;
    }
}
