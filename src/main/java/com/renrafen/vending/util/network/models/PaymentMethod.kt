package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * The payment method of a shop checkout.
 */
data class PaymentMethod(
    @SerializedName("paymentMethodType") val paymentMethodType: String?,
    @SerializedName("paymentMethodId") val paymentMethodId: String?,
    @SerializedName("paymentMethodName") val paymentMethodName: String?,
    @SerializedName("paymentMethodIdentifier") val paymentMethodIdentifier: String?,
    @SerializedName("paymentMethodIconUrl") val paymentMethodIconUrl: String?
)
