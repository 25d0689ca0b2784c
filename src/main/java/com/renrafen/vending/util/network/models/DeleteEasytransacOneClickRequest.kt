package com.renrafen.vending.util.network.models

import android.content.Context
import com.google.gson.annotations.SerializedName

/**
 * Body of deleteEasytransacOneClick.
 */
class DeleteEasytransacOneClickRequest(
    context: Context,
    @SerializedName("userId") val userId: String?,
    @SerializedName("walletBrandCode") val walletBrand: String?,
    @SerializedName("alias") val alias: String?,
    @SerializedName("clientId") val clientId: String?
) : BaseRequestContext(context)
