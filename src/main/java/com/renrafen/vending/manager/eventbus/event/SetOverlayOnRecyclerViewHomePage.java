/*
 * An event carrying one final boolean, show, set at construction.
 */
package com.renrafen.vending.manager.eventbus.event;

public class SetOverlayOnRecyclerViewHomePage {
    public final boolean show;

    public SetOverlayOnRecyclerViewHomePage(boolean show) {
        this.show = show;
    }
}
