/*
 * An immutable event holding a device's address and name as strings and its RSSI reading as an
 * int, all fixed at construction.
 */
package com.renrafen.vending.manager.eventbus.event;

public class NewDeviceFound {
    public final String deviceAddress;
    public final String deviceName;
    public final int rssi;

    public NewDeviceFound(String deviceAddress, String deviceName, int rssi) {
        this.deviceAddress = deviceAddress;
        this.deviceName = deviceName;
        this.rssi = rssi;
    }
}
