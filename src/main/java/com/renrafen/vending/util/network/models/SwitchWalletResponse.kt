package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * The answer to switchWallet.
 */
data class SwitchWalletResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?
)
