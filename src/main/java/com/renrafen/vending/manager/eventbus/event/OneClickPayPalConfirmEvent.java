package com.renrafen.vending.manager.eventbus.event;

/**
 * The one-click confirmation of the XPay dialog. The sixth argument is not needed by the
 * subscriber and is not kept.
 */
public class OneClickPayPalConfirmEvent {
    public final String alias;
    public final String contractNum;
    public final String orderNumber;
    public final int amount;
    public final String url;
    public final String enabledMop;

    public OneClickPayPalConfirmEvent(String alias, String contractNum, String orderNumber, int amount, String url, boolean saveCard, String enabledMop) {
        this.alias = alias;
        this.contractNum = contractNum;
        this.orderNumber = orderNumber;
        this.amount = amount;
        this.url = url;
        this.enabledMop = enabledMop;
    }
}
