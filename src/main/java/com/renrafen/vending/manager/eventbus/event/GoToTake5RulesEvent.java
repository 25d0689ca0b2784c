/*
 * Carries one int request code, fixed at construction and read back through its getter.
 */
package com.renrafen.vending.manager.eventbus.event;

public class GoToTake5RulesEvent {
    private final int requestCode;

    public GoToTake5RulesEvent(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
