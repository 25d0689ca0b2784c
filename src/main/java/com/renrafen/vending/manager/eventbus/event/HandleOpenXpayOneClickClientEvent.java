/*
 * Wraps another event object, an OpenXpayOneClickClientEvent, in a final public field that the
 * constructor sets once.
 */
package com.renrafen.vending.manager.eventbus.event;

public class HandleOpenXpayOneClickClientEvent {
    public final OpenXpayOneClickClientEvent openXpayOneClickClientEvent;

    public HandleOpenXpayOneClickClientEvent(OpenXpayOneClickClientEvent openXpayOneClickClientEvent) {
        this.openXpayOneClickClientEvent = openXpayOneClickClientEvent;
    }
}
