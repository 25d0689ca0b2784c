package com.renrafen.vending.util.network.models

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.renrafen.vending.model.dto.UserPrivacyAndTermsModel

/**
 * Body of setPhoneNumber and updatePhoneNumber.
 */
class SetPhoneNumberRequest(
    context: Context,
    @SerializedName("phoneNumberWithPrefix") val phoneNumberWithPrefix: String?,
    @SerializedName("userId") val userId: String?,
    @SerializedName("countryIsoCode") val countryIsoCode: String?,
    @SerializedName("userPrivacyAndTermsModel") val userPrivacyAndTermsModel: UserPrivacyAndTermsModel?,
    @SerializedName("facebookId") val facebookId: String?,
    @SerializedName("recaptchaToken") val recaptchaToken: String?,
    @SerializedName("fromVisualChallenge") val fromVisualChallenge: Boolean
) : BaseRequestContext(context)
