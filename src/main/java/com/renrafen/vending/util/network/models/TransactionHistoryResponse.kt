package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName
import com.renrafen.vending.model.dto.TransactionModel

/** The answer to getTransactionHistory: the user's transactions on the wallet, newest first. */
data class TransactionHistoryResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("transactions") val transactions: List<TransactionModel>?
)
