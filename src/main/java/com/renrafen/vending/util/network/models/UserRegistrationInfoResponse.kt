package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * How far a user got in the registration.
 */
data class UserRegistrationInfoResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("registrationStatus") val registrationStatus: String?,
    @SerializedName("phoneNumber") val phoneNumber: String?
)
