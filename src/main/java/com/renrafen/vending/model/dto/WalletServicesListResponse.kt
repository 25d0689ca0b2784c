package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName
import com.renrafen.vending.model.type.ServiceListType

/**
 * A service a wallet offers; a type the app does not know reads as null.
 */
data class WalletServicesListResponse(
    @SerializedName("type") val type: ServiceListType?
)
