/*
 * Holds a single final boolean, show, given at construction time.
 */
package com.renrafen.vending.manager.eventbus.event;

public class ShowSpinnerEvent {
    public final boolean show;

    public ShowSpinnerEvent(boolean show) {
        this.show = show;
    }
}
