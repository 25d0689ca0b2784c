/*
 * Wraps one WordlinePaymentsMethodResponse in a final public field set by the constructor. The
 * event adds nothing and performs no null check.
 */
package com.renrafen.vending.manager.eventbus.event;

import com.renrafen.vending.model.dto.WordlinePaymentsMethodResponse;

public class CreateWordlineOneClickPaymentsEvent {
    public final WordlinePaymentsMethodResponse wordlinePaymentsMethodResponse;

    public CreateWordlineOneClickPaymentsEvent(WordlinePaymentsMethodResponse wordlinePaymentsMethodResponse) {
        this.wordlinePaymentsMethodResponse = wordlinePaymentsMethodResponse;
    }
}
