/*
 * Holds the Gson-parsed reply to a shopping checkout: result and message text, payment method,
 * online service, products total as BigDecimal and optional XPay parameters.
 */
package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * All fields are nullable, so absent JSON keys stay null.
 */
data class ShoppingCheckoutProductResponse(
    @SerializedName("result")
    val result: String?,
    @SerializedName("message")
    val message: String?,
    @SerializedName("title")
    val title: String?,
    @SerializedName("paymentMethod")
    val paymentMethod: PaymentMethod?,
    @SerializedName("onlinePaymentService")
    val onlinePaymentService: String?,
    @SerializedName("productsTotalAmount")
    val productsTotalAmount: BigDecimal?,
    @SerializedName("xPayParameters")
    val xPayParameters: ShoppingXpayParameters?,
    @SerializedName("xPayTimeout")
    val xPayTimeout: Int?
)
