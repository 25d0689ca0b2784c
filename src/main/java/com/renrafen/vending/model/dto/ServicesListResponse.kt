package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

/**
 * The services active for the current wallet ("ok"/"ko" result, message on "ko").
 */
data class ServicesListResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("services") val services: List<WalletServicesListResponse?>?
)
