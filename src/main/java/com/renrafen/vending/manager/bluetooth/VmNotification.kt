/*
 * Describes one notification from a vending machine: credit amounts, transaction data and the BLE
 * device that sent it. It also derives which of three integer categories the notification belongs
 * to.
 */
package com.renrafen.vending.manager.bluetooth

import androidx.annotation.IntDef
import com.renrafen.vending.util.BleUtils.BleNotificationType
import com.renrafen.vending.util.BleUtils.BleNotificationType.DENIED
import java.math.BigDecimal

data class VmNotification(
    val credit: BigDecimal,
    val transactionId: Int,
    val type: BleNotificationType,
    val rackPosition: Int?,
    val vmTransactionTimestamp: Long?,
    val note: String,
    val walletLocalCredit: BigDecimal,
    val deviceBleAddress: String,
    val deviceBleName: String,
    val code: Int
) {
    /**
     * True only when the notification type is DENIED, whatever the credit amount.
     */
    val creditReversal get() = type == DENIED

    @Retention(AnnotationRetention.RUNTIME)
    @IntDef(RECHARGE, PURCHASE, REFUND)
    annotation class VmNotificationType
    @VmNotificationType
    val creditType: Int
        get() {
            // The denial check comes before the amount check. A DENIED notification with credit
            // 2.00 is REFUND. Otherwise, credit 0 or -1.50 is PURCHASE and 0.50 is RECHARGE.
            return if(creditReversal) {
                REFUND
            } else if (credit <= BigDecimal.ZERO) {
                PURCHASE
            } else {
                RECHARGE
            }
        }

    companion object {
        const val RECHARGE = 3
        const val PURCHASE = 2
        const val REFUND = 4
    }
}
