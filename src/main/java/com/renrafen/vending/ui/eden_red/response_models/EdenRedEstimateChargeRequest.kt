/*
 * Gson-mapped request body with a single optional amount, which defaults to null.
 */
package com.renrafen.vending.ui.eden_red.response_models

import com.google.gson.annotations.SerializedName

data class EdenRedEstimateChargeRequest (
    @SerializedName("amount")
    val amount:Long?=null
)
