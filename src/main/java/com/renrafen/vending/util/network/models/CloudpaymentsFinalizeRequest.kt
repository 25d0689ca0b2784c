package com.renrafen.vending.util.network.models

import android.content.Context
import com.google.gson.annotations.SerializedName

/**
 * Body of cloudpaymentsFinalize.
 */
class CloudpaymentsFinalizeRequest(
    context: Context,
    @SerializedName("userId") val userId: String?,
    @SerializedName("walletBrandCode") val walletBrand: String?,
    @SerializedName("transactionId") val transactionId: Long?,
    @SerializedName("amount") val amount: Double,
    @SerializedName("token") val token: String?,
    @SerializedName("currency") val currency: String?,
    @SerializedName("invoiceId") val invoiceId: String?
) : BaseRequestContext(context)
