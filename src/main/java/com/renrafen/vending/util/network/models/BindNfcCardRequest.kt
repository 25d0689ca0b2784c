package com.renrafen.vending.util.network.models

import android.content.Context
import com.google.gson.annotations.SerializedName

/**
 * Body of bindCardNfc.
 */
class BindNfcCardRequest(
    context: Context,
    @SerializedName("walletBrandCode") val walletBrandCode: String?,
    @SerializedName("userId") val userId: String?,
    @SerializedName("cardUid") val cardUid: String?,
    @SerializedName("cardSak") val cardSak: Long?,
    @SerializedName("cardAtqa") val cardAtqa: Long?,
    @SerializedName("cardDisplayUid") val cardDisplayUid: String?
) : BaseRequestContext(context)
