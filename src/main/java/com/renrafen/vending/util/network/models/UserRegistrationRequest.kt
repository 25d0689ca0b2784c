/*
 * Request body for user registration, carrying the phone number, country ISO code, optional
 * privacy consent, hasHMS, a reCAPTCHA token and the skipCheckDeviceId and fromVisualChallenge
 * flags.
 */
package com.renrafen.vending.util.network.models

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.renrafen.vending.model.dto.UserPrivacyAndTermsModel

/**
 * context is a plain constructor parameter, not a property, so only BaseRequestContext receives
 * it.
 */
class UserRegistrationRequest(
    context: Context,
    @SerializedName("phoneNumber")
    val phoneNumber: String,
    @SerializedName("countryIsoCode")
    val countryIsoCode: String,
    @SerializedName("userPrivacy")
    val userPrivacy : UserPrivacyAndTermsModel? = null,
    @SerializedName("hasHMS")
    val hasHMS: String,
    @SerializedName("recaptchaResponseToken")
    val recaptchaResponseToken: String?,
    @SerializedName("skipCheckDeviceId")
    val skipCheckDeviceId: Boolean?,
    @SerializedName("fromVisualChallenge")
    val fromVisualChallenge: Boolean
) : BaseRequestContext(context)
