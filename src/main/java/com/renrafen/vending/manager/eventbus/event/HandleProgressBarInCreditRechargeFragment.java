/*
 * An event carrying a single immutable boolean, show, set once at construction.
 */
package com.renrafen.vending.manager.eventbus.event;

public class HandleProgressBarInCreditRechargeFragment {
    public final boolean show;

    public HandleProgressBarInCreditRechargeFragment(boolean show) {
        this.show = show;
    }
}
