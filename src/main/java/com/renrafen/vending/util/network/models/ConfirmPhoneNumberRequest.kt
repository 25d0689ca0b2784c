package com.renrafen.vending.util.network.models

import android.content.Context
import com.google.gson.annotations.SerializedName

/**
 * Body of confirmPhoneNumber: the PIN received on the phone.
 */
class ConfirmPhoneNumberRequest(
    context: Context,
    @SerializedName("phoneNumberWithPrefix") val phoneNumberWithPrefix: String?,
    @SerializedName("userId") val userId: String?,
    @SerializedName("pinCode") val pinCode: String?
) : BaseRequestContext(context)
