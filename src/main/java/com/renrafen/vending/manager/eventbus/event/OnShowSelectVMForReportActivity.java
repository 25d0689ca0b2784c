/*
 * An immutable event with two boolean flags and one free string, extra, all final; the string sits
 * between the two booleans in the constructor, so callers must keep that argument order.
 */
package com.renrafen.vending.manager.eventbus.event;

public class OnShowSelectVMForReportActivity {
    public final boolean fromEnableBluetooth;
    public final String extra;
    public final boolean isBluetoothEnabled;

    public OnShowSelectVMForReportActivity(boolean fromEnableBluetooth, String extra, boolean isBluetoothEnabled) {
        this.fromEnableBluetooth = fromEnableBluetooth;
        this.extra = extra;
        this.isBluetoothEnabled = isBluetoothEnabled;
    }
}
