package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * A payment method offered for a session or saved for one-click payments.
 */
data class PaymentMethodResponse(
    @SerializedName("paymentMethodType") val paymentMethodType: String?,
    @SerializedName("paymentMethodCredit") val paymentMethodCredit: BigDecimal?,
    @SerializedName("paymentMethodId") val paymentMethodId: String?,
    @SerializedName("paymentMethodName") val paymentMethodName: String?,
    @SerializedName("paymentMethodIdentifier") val paymentMethodIdentifier: String?,
    @SerializedName("paymentMethodIconUrl") val paymentMethodIconUrl: String?,
    @SerializedName("paymentMethodIsDefault") val paymentMethodIsDefault: Boolean
)
