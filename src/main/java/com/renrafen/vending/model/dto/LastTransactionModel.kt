/*
 * Mirrors a stored LastTransactionRealm record as a plain data class in which every field is
 * nullable. The cloneModel extension copies each realm field into the model by position. The
 * argument order must therefore match the constructor's parameter order, and a swap between two
 * fields of the same type would still compile. Only type is converted, through toString, so the
 * model carries it as a string.
 */
package com.renrafen.vending.model.dto

import com.renrafen.vending.persistence.entity.LastTransactionRealm
import java.math.BigDecimal

/**
 * A stored transaction as it is sent in a database backup.
 */
data class LastTransactionModel(
    val ackWritten: Boolean?,
    val badRequest: Int?,
    val creditSent: Int?,
    val currentTransactionId: Int?,
    val discountSurcharge: Int?,
    val fromUser: String?,
    val hashFieldCustom: String?,
    val isFreeVend: Boolean?,
    val note: String?,
    val notificationId: String?,
    val paymentId: String?,
    val paymentMethodType: String?,
    val rackPosition: Int?,
    val retry: Boolean?,
    val timestamp: String?,
    val transactionVmTimestamp: Long?,
    val toUser: String?,
    val transactionBleAddress: String?,
    val transactionBleName: String?,
    val transactionId: String?,
    val transactionVMSerialNum: String?,
    val transferId: String?,
    val userId: String?,
    val walletBrand: String?,
    val welfareServiceId: Int?,
    val sessionToken: String?,
    val previousCredit: BigDecimal?,
    val currentCredit: BigDecimal?,
    val type: String?,
    val welfareAmount: Double?,
    val welfareServiceProfileId: String?,
)

fun LastTransactionRealm.cloneModel(): LastTransactionModel {
    /**
     * Arguments run in constructor order from ackWritten to welfareServiceProfileId. The safe call
     * keeps a null type as null rather than turning it into text.
     */
    return LastTransactionModel(
        this.ackWritten,
        badRequest,
        creditSent,
        currentTransactionId,
        discountSurcharge,
        fromUser,
        hashFieldCustom,
        isFreeVend,
        note,
        notificationId,
        paymentId,
        paymentMethodType,
        rackPosition,
        retry,
        timestamp,
        transactionVmTimestamp,
        toUser,
        transactionBleAddress,
        transactionBleName,
        transactionId,
        transactionVMSerialNum,
        transferId,
        userId,
        walletBrand,
        welfareServiceId,
        sessionToken,
        previousCredit,
        currentCredit,
        type?.toString(),
        welfareAmount,
        welfareServiceProfileId
    )
}
