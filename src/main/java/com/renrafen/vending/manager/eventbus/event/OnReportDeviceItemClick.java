/*
 * An immutable event carrying a device address and name, both final and set by the constructor.
 */
package com.renrafen.vending.manager.eventbus.event;

public class OnReportDeviceItemClick {
    public final String deviceAddress;
    public final String deviceName;

    public OnReportDeviceItemClick(String deviceAddress, String deviceName) {
        this.deviceAddress = deviceAddress;
        this.deviceName = deviceName;
    }
}
