package com.renrafen.vending.util.network.models

import android.content.Context
import com.google.gson.annotations.SerializedName

/**
 * Body of cloudpaymentsDeleteOneClick.
 */
class DeleteCloudpaymentsOneClickRequest(
    context: Context,
    @SerializedName("userId") val userId: String?,
    @SerializedName("walletBrandCode") val walletBrand: String?,
    @SerializedName("token") val token: String?
) : BaseRequestContext(context)
