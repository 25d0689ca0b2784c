package com.renrafen.vending.util.network.models

import android.content.Context
import com.google.gson.annotations.SerializedName

/**
 * Body of sendNewPin.
 */
class SendNewPinRequest(
    context: Context,
    @SerializedName("phoneNumberWithPrefix") val phoneNumberWithPrefix: String?,
    @SerializedName("countryIsoCode") val countryIsoCode: String?,
    @SerializedName("facebookId") val facebookId: String?,
    @SerializedName("recaptchaToken") val recaptchaToken: String?,
    @SerializedName("forceSMS") val forceSMS: Boolean?,
    @SerializedName("pinCodeSendChannel") val pinCodeSendChannel: String?,
    @SerializedName("fromVisualChallenge") val fromVisualChallenge: Boolean
) : BaseRequestContext(context)
