/*
 * Wraps one XpayPaymentsMethodResponse in a final public field set by the constructor, without a
 * null check.
 */
package com.renrafen.vending.manager.eventbus.event;

import com.renrafen.vending.model.dto.XpayPaymentsMethodResponse;

public class CreateXpayOneClickPaymentsEvent {
    public final XpayPaymentsMethodResponse xpayPaymentsMethodResponse;

    public CreateXpayOneClickPaymentsEvent(XpayPaymentsMethodResponse xpayPaymentsMethodResponse) {
        this.xpayPaymentsMethodResponse = xpayPaymentsMethodResponse;
    }
}
