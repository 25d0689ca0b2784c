package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * The answer to a registration; smsGetTimeout is how long the PIN SMS may take. newPhoneDetected:
 * the number is known from another device (the device-ID check comes first); showConfirmOverlay:
 * the user confirms the number before the PIN is sent.
 */
data class UserRegistrationResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("smsGetTimeout") val smsGetTimeout: Long?,
    @SerializedName("newPhoneDetected") val newPhoneDetected: Boolean? = null,
    @SerializedName("showConfirmOverlay") val showConfirmOverlay: Boolean? = null
)
