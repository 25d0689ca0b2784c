package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * The saved one-click payment methods of a wallet.
 */
data class PaymentMethodOneClickListResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("mopOneClickList") val mopOneClickList: List<PaymentMethodResponse>
)
