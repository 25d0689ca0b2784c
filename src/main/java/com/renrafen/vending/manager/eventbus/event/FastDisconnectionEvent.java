/*
 * Carries a boxed vmType, which may therefore be null, fixed at construction and read only through
 * its getter.
 */
package com.renrafen.vending.manager.eventbus.event;

public class FastDisconnectionEvent {
    private final Integer vmType;

    public FastDisconnectionEvent(Integer vmType) {
        this.vmType = vmType;
    }

    public Integer getVmType() {
        return vmType;
    }
}
