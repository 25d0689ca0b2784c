package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

/**
 * The answer to a request for a new PIN.
 */
data class NewVerificationCodeResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?,
)
