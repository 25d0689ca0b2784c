package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * Whether a reCAPTCHA check is ACTIVE for the action, and its site key.
 */
data class RecaptchaResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("recaptchaSiteKey") val recaptchaSiteKey: String?,
    @SerializedName("recaptchaUrl") val recaptchaUrl: String?
)
