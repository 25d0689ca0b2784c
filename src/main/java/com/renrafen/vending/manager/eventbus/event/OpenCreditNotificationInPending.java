/*
 * Carries no data; subscribers respond to the event type itself.
 */
package com.renrafen.vending.manager.eventbus.event;

public class OpenCreditNotificationInPending {
}
