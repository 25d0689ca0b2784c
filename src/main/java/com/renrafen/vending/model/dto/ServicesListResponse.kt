package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName
import com.renrafen.vending.model.type.ServiceListType

/**
 * The services the current wallet offers.
 */
data class ServicesListResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("services") val services: List<Service?>?,
) {
    data class Service(
        @SerializedName("type") val type: ServiceListType?,
    )
}
