package com.renrafen.vending.util.network.models

import android.content.Context
import com.google.gson.annotations.SerializedName

/**
 * Body of updateNotificationSettings.
 */
class UpdateNotificationRequest(
    context: Context,
    @SerializedName("userId") val userId: String?,
    @SerializedName("pushEnabled") val pushEnabled: Boolean,
    @SerializedName("pushEnabledDetails") val pushEnabledDetails: String?
) : BaseRequestContext(context)
