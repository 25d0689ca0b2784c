package com.renrafen.vending.util.network.models

import android.content.Context
import com.google.gson.annotations.SerializedName

/**
 * Body of setUserInfo.
 */
class SetUserInfoRequest(
    context: Context,
    @SerializedName("userId") val userId: String?,
    @SerializedName("firstName") val firstName: String?,
    @SerializedName("lastName") val lastName: String?
) : BaseRequestContext(context)
