/*
 * Holds an amount as a boxed Long, which can be null, and an order number string, both final.
 */
package com.renrafen.vending.manager.eventbus.event;

public class ShowXPayHTTPErrorInCreditRechargeFragment {
    public final Long amount;
    public final String orderNum;

    public ShowXPayHTTPErrorInCreditRechargeFragment(Long amount, String orderNum) {
        this.amount = amount;
        this.orderNum = orderNum;
    }
}
