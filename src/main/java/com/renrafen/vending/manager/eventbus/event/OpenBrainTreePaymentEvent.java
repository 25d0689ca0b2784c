/*
 * An immutable event carrying one BigDecimal, creditPackage, fixed when the event is built.
 */
package com.renrafen.vending.manager.eventbus.event;

import java.math.BigDecimal;

public class OpenBrainTreePaymentEvent {
    public final BigDecimal creditPackage;

    public OpenBrainTreePaymentEvent(BigDecimal creditPackage) {
        this.creditPackage = creditPackage;
    }
}
