/*
 * Wraps one EasytransacPaymentsMethodResponse in a final public field set by the constructor. The
 * event adds nothing and performs no null check.
 */
package com.renrafen.vending.manager.eventbus.event;

import com.renrafen.vending.model.dto.EasytransacPaymentsMethodResponse;

public class CreateEasytransacOneClickPaymentsEvent {
    public final EasytransacPaymentsMethodResponse easytransacPaymentsMethodResponse;

    public CreateEasytransacOneClickPaymentsEvent(EasytransacPaymentsMethodResponse easytransacPaymentsMethodResponse) {
        this.easytransacPaymentsMethodResponse = easytransacPaymentsMethodResponse;
    }
}
