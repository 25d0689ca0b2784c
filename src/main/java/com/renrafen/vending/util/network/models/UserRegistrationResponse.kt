package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * The answer to a registration; smsGetTimeout is how long the PIN SMS may take.
 */
data class UserRegistrationResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("smsGetTimeout") val smsGetTimeout: Long?
)
