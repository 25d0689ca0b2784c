package com.renrafen.vending.util.network.models

import android.content.Context
import com.google.gson.annotations.SerializedName

/**
 * Body of deleteXpayOneClick.
 */
class DeleteXpayOneClickRequest(
    context: Context,
    @SerializedName("userId") val userId: String?,
    @SerializedName("walletBrandCode") val walletBrand: String?,
    @SerializedName("paymentMethodContractNumber") val contractNum: String?
) : BaseRequestContext(context)
