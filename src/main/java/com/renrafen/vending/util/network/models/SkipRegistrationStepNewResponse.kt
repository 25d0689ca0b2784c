/*
 * Gson-parsed reply to skipping a registration step, with only an optional message.
 */
package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

data class SkipRegistrationStepNewResponse(
    @SerializedName("message")
    val message: String?
)
