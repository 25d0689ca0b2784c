package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * The answer to verifyQrCode for a service code: result "ok", "ko", "INSUFFICIENT_CREDIT",
 * "PAGOPA_ERROR" or "TIME_EXPIRED"; serviceType names the service (WELFARE_SERVICE, PAGOPA,
 * OFFICE_ASSOCIATE, API_PAYMENT, TOTEM_PAYMENT, OPERATOR_TRANSACTION, PAYAP_FRIDGE, MICRO_MARKET),
 * serviceData its details as JSON text.
 */
data class VerifyQrCodeResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("serviceType") val serviceType: String?,
    @SerializedName("paymentAmount") val paymentAmount: Double?,
    @SerializedName("serviceData") val serviceData: String?,
    @SerializedName("fiscalCode") val fiscalCode: String?,
    @SerializedName("noticeNumber") val noticeNumber: String?,
    @SerializedName("privacy") val privacy: String?,
    @SerializedName("walletCredit") val walletCredit: Double?,
    @SerializedName("sessionToken") val sessionToken: Long?
)
