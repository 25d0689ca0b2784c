/*
 * An immutable event wrapping a single Satispay init response, exposed as a public final field
 * with no getter.
 */
package com.renrafen.vending.manager.eventbus.event;

import com.renrafen.vending.model.dto.SatispayInitResponse;

public class StartSatispayPaymentProcessEvent {
    public final SatispayInitResponse satispayInitResponse;

    public StartSatispayPaymentProcessEvent(SatispayInitResponse satispayInitResponse) {
        this.satispayInitResponse = satispayInitResponse;
    }
}
