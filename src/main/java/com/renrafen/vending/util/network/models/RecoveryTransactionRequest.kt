package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName
import com.renrafen.vending.model.dto.TransactionEntity

/**
 * Body of recoveryTransactions: the transactions not yet sent to the server.
 */
class RecoveryTransactionRequest(
    appVersion: String,
    appKey: String,
    appCrc: String,
    language: String,
    deviceId: String,
    brand: String,
    clientTimestamp: String,
    @SerializedName("userId") val userId: String?,
    @SerializedName("transactions") val transactions: List<TransactionEntity>?
) : BaseRequest(appVersion, appKey, appCrc, language, deviceId, brand, clientTimestamp)
