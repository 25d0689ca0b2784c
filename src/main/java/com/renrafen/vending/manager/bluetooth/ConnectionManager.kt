package com.renrafen.vending.manager.bluetooth

import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.ParcelUuid
import androidx.annotation.IntDef
import com.renrafen.vending.manager.crypto.CryptoManager
import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.model.VmMode
import com.renrafen.vending.persistence.dao.UserWalletDAO
import io.realm.Realm
import java.math.BigDecimal
import java.nio.ByteBuffer
import java.util.UUID

/**
 * The BLE side of a vending-machine session: the GATT service and characteristics of the machine
 * and the payloads the app writes to it. The sources give neither the UUIDs nor the byte layouts;
 * the UUIDs here follow the common vendor convention (service FFF0, characteristics FFF1-FFF3, the
 * standard notification descriptor 2902) and the payloads hold only what the app reads back: one
 * AES block (CryptoManager) each, the ack starting with 'A' (or 'N') and the transaction id.
 * No MAC prefix of the Marte modules is known, so none is treated as one.
 */
object ConnectionManager {

    val SERVICE_UUID: UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
    val WELCOME_CHARACTERISTIC_UUID: UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
    val ACK_CHARACTERISTIC_UUID: UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")
    val CREDIT_NOTIFICATION_CHARACTERISTIC_UUID: UUID = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb")
    val DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    val MARTE_SERVICE_UUID: ParcelUuid = ParcelUuid.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
    val MARTE_MAC_PREF: List<String> = emptyList()

    /** 0: a new transaction, acknowledged by the machine; 1: one already settled. */
    @IntDef(0, 1)
    @Retention(AnnotationRetention.SOURCE)
    annotation class TransactionType

    /** The type of the transaction whose ack was written last; -1 when none is pending. */
    @TransactionType
    var TRANSACTION_TYPE = -1

    fun isDeviceConnectable(result: ScanResult): Boolean = result.isConnectable

    /** 'W' and the credit the user can spend, in the wallet's minor units. */
    fun composeWriteWelcomeData(context: Context, vm: VendingMachine, mode: VmMode?): ByteArray {
        val credit = Realm.getDefaultInstance().use { realm ->
            UserWalletDAO.getCurrentWallet(realm)?.let { (it.walletCredit ?: BigDecimal.ZERO).movePointRight(it.walletDecimalPlaces ?: 2) } ?: BigDecimal.ZERO
        }
        val block = ByteBuffer.allocate(16).put('W'.code.toByte()).putInt(credit.toInt()).array()
        return encrypt(context, block)
    }

    /** 'A' (success) or 'N', the transaction id, its type and the price paid by the wallet, in cents. */
    fun composeWriteAckData(
        context: Context,
        success: Boolean,
        transactionId: Int,
        @TransactionType transactionType: Int,
        price: BigDecimal,
        mode: VmMode?
    ): ByteArray {
        TRANSACTION_TYPE = transactionType
        val block = ByteBuffer.allocate(16)
            .put((if (success) 'A' else 'N').code.toByte())
            .put(transactionId.toByte())
            .put(transactionType.toByte())
            .putInt(price.movePointRight(2).toInt())
            .array()
        return encrypt(context, block)
    }

    /** A name made of a 3-character prefix and a hexadecimal serial, as prefix and 7 decimal digits; "" when it is not one. */
    fun addLeadingZerosAndConvertToDec(deviceName: String): String {
        if (deviceName.length <= 3) return ""
        val serial = deviceName.substring(3).toLongOrNull(16) ?: return ""
        return deviceName.substring(0, 3) + serial.toString().padStart(7, '0')
    }

    private fun encrypt(context: Context, block: ByteArray): ByteArray {
        val cryptoManager = CryptoManager.getInstance(context)
        return cryptoManager.doAesEncrypt(block, cryptoManager.getmCurrentAesSymmetricKey())
    }
}
