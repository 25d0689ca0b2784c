package com.renrafen.vending.util.network.models

import android.content.Context
import com.google.gson.annotations.SerializedName

/**
 * Body of setPushToken.
 */
class SetPushTokenRequest(
    context: Context,
    @SerializedName("userId") val userId: String?,
    @SerializedName("pushToken") val pushToken: String?,
    @SerializedName("channel") val channel: String?
) : BaseRequestContext(context)
