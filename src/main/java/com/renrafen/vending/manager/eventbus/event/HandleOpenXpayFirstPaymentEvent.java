/*
 * Wraps another event object, an OpenXpayFirstPaymentEvent, in a final public field that the
 * constructor sets once.
 */
package com.renrafen.vending.manager.eventbus.event;

public class HandleOpenXpayFirstPaymentEvent {
    public final OpenXpayFirstPaymentEvent openXpayFirstPaymentEvent;

    public HandleOpenXpayFirstPaymentEvent(OpenXpayFirstPaymentEvent openXpayFirstPaymentEvent) {
        this.openXpayFirstPaymentEvent = openXpayFirstPaymentEvent;
    }
}
