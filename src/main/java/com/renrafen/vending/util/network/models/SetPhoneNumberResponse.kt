package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * The answer to setPhoneNumber; smsGetTimeout is how long the PIN SMS may take.
 */
data class SetPhoneNumberResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("pinCodeValidityHours") val pinCodeValidityHours: Int?,
    @SerializedName("smsGetTimeout") val smsGetTimeout: Long? = null
)
