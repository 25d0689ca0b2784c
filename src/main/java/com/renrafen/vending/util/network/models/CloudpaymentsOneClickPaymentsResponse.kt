package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName
import com.renrafen.vending.model.dto.PaymentMethodCloudpayments

/**
 * The saved Cloudpayments cards.
 */
data class CloudpaymentsOneClickPaymentsResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("paymentMethods") val oneClickPayments: List<PaymentMethodCloudpayments>?,
    @SerializedName("invoiceId") val invoiceId: String?
)
