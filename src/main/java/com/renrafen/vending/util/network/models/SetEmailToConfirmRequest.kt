package com.renrafen.vending.util.network.models

import android.content.Context
import com.google.gson.annotations.SerializedName

/**
 * Body of setEmailToConfirm.
 */
class SetEmailToConfirmRequest(
    context: Context,
    @SerializedName("userId") val userId: String?,
    @SerializedName("emailToConfirm") val emailToConfirm: String?,
    @SerializedName("registrationEnd") val registrationEnd: Boolean,
    @SerializedName("emailVerificationCode") val emailVerificationCode: String?,
    @SerializedName("firstName") val firstName: String?,
    @SerializedName("surname") val surname: String?
) : BaseRequestContext(context)
