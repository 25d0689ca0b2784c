package com.renrafen.vending.util.network.models

import android.content.Context
import com.google.gson.annotations.SerializedName

/**
 * Body of deleteWordlineOneClick.
 */
class DeleteWordlineOneClickRequest(
    context: Context,
    @SerializedName("userId") val userId: String?,
    @SerializedName("walletBrandCode") val walletBrand: String?,
    @SerializedName("id") val id: String?
) : BaseRequestContext(context)
