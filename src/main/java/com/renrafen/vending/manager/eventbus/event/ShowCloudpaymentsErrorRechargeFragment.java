/*
 * An event carrying one final message string, fixed by the constructor.
 */
package com.renrafen.vending.manager.eventbus.event;

public class ShowCloudpaymentsErrorRechargeFragment {
    public final String message;

    public ShowCloudpaymentsErrorRechargeFragment(String message) {
        this.message = message;
    }
}
