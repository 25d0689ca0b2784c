package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * What is left of a welfare service: an amount of credit, or a number of discounts or products.
 */
data class WelfareServiceDetailRemainingQuantity(
    @SerializedName("welfareProfileTotalAmount") val welfareProfileTotalAmount: BigDecimal?,
    @SerializedName("welfareProfileRemainingAmount") val welfareProfileRemainingAmount: BigDecimal?
)
