package com.renrafen.vending.util.network.models

import android.content.Context
import com.google.gson.annotations.SerializedName

/**
 * Body of wordlinePaymentOneClick.
 */
class WordlinePaymentOneClickRequest(
    context: Context,
    @SerializedName("userId") val userId: String?,
    @SerializedName("walletBrandCode") val walletBrand: String?,
    @SerializedName("alias") val alias: String?,
    @SerializedName("clientId") val clientId: String?,
    @SerializedName("amount") val amount: Int
) : BaseRequestContext(context)
