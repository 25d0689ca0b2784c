package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * The NFC card bound to a wallet.
 */
data class CardNfcDetailResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("cardId") val cardId: Long?,
    @SerializedName("cardDisplayUid") val cardDisplayUid: String?,
    @SerializedName("status") val status: String?
)
