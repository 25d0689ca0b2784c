package com.renrafen.vending.util

import java.math.BigDecimal
import java.nio.ByteBuffer

/**
 * The fields of a credit notification from a vending machine, one AES block once decrypted (the
 * sources give no layout, so this one holds what the app reads):
 * byte 0 the notification type (0 a normal credit change, 1 a denied vend, whose credit goes
 * back), bytes 1-4 the credit change in cents, signed (negative for a purchase), byte 5 the
 * transaction id (0-255, rising from 0 in each session), byte 6 the rack (0 for none), byte 7
 * the machine's code, bytes 8-15 the machine's timestamp in ms (0 when it sends none).
 */
object BleUtils {

    enum class BleNotificationType { NORMAL, DENIED }

    fun getTransactionTypeFromBytes(data: ByteArray): BleNotificationType =
        if (data[0].toInt() == 1) BleNotificationType.DENIED else BleNotificationType.NORMAL

    fun getUserBalanceFromBytes(data: ByteArray): BigDecimal = BigDecimal.valueOf(ByteBuffer.wrap(data, 1, 4).int.toLong(), 2)

    fun getTransactionIdFromBytes(data: ByteArray): Int = data[5].toInt() and 0xFF

    fun getRackPosition(data: ByteArray): Int? = (data[6].toInt() and 0xFF).takeIf { it != 0 }

    fun getCodeFromBytes(data: ByteArray): Int = data[7].toInt() and 0xFF

    fun getLastUpdateCreditFromBytes(data: ByteArray): Long = ByteBuffer.wrap(data, 8, 8).long

    fun checkIfLastUpdateTimeStampRefersToVmTS(data: ByteArray): Boolean = getLastUpdateCreditFromBytes(data) != 0L

    fun getTimestampFromBytesToBytes(data: ByteArray): ByteArray = data.copyOfRange(8, 16)

    fun byteArrayToHex(data: ByteArray): String = data.joinToString("") { "%02X".format(it) }
}
