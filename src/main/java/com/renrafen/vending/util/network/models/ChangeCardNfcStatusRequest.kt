package com.renrafen.vending.util.network.models

import android.content.Context
import com.google.gson.annotations.SerializedName

/**
 * Body of changeNfcCardStatus.
 */
class ChangeCardNfcStatusRequest(
    context: Context,
    @SerializedName("walletBrandCode") val walletBrandCode: String?,
    @SerializedName("userId") val userId: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("cardId") val cardId: Long
) : BaseRequestContext(context)
