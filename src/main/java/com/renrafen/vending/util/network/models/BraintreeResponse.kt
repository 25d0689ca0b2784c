package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * A Braintree client token.
 */
data class BraintreeResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("clientToken") val clientToken: String?
)
