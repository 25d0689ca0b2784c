package com.renrafen.vending.manager.bluetooth

import java.util.UUID

/** What a GATT callback reports, as BleSessionManager's channels carry it. */
sealed class BluetoothResult {
    data class ConnectionState(val status: Int, val newState: Int) : BluetoothResult()
    class CharacteristicWrite(val uuid: UUID, val data: ByteArray, val status: Int) : BluetoothResult()
    data class DescriptorWrite(val uuid: UUID, val status: Int) : BluetoothResult()
    data class ServiceDiscover(val status: Int) : BluetoothResult()
}
