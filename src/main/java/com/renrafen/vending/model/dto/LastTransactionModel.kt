package com.renrafen.vending.model.dto

import com.renrafen.vending.persistence.entity.LastTransactionRealm

fun LastTransactionRealm.cloneModel(): LastTransactionModel {
    // Arguments are positional, so their order must match LastTransactionModel's constructor
    // exactly. A swap between fields of the same type would compile and silently mix values.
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
