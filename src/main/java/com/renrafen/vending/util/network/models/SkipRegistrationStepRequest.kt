package com.renrafen.vending.util.network.models

import android.content.Context
import com.google.gson.annotations.SerializedName

/**
 * Body of skipRegistrationStep.
 */
class SkipRegistrationStepRequest(
    context: Context,
    @SerializedName("userId") val userId: String?,
    @SerializedName("step") val step: String?
) : BaseRequestContext(context)
