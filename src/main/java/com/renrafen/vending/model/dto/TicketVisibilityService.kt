/*
 * Maps the JSON key ECOMMERCE to a nullable list of ServiceTicketData.
 */
package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

data class TicketVisibilityService(
    @SerializedName("ECOMMERCE")
    val ecommerce: List<ServiceTicketData>?
)
