/*
 * An immutable wrapper around one RBK money init response, exposed as a public final field rather
 * than through a getter.
 */
package com.renrafen.vending.manager.eventbus.event;

import com.renrafen.vending.model.dto.RBKMoneyInitResponse;

public class OpenRBKClientEvent {
    public final RBKMoneyInitResponse rBkMoneyInitResponse;

    public OpenRBKClientEvent(RBKMoneyInitResponse rBkMoneyInitResponse) {
        this.rBkMoneyInitResponse = rBkMoneyInitResponse;
    }
}
