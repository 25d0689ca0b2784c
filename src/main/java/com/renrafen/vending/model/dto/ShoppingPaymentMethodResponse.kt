package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName
import com.renrafen.vending.util.network.models.PaymentMethodResponse

/**
 * The ways the user can pay for a gift card.
 */
data class ShoppingPaymentMethodResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("paymentMethods") val paymentMethods: List<PaymentMethodResponse>?
)
