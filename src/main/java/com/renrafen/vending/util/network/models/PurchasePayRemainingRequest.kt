package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * Body of purchasePayRemaining: pays what a session left unpaid. The common fields are named as in
 * AddPaymentMethodOneClickRequest; macAddressEsp32 is the machine address, paymentMethodId the
 * payment method type.
 */
class PurchasePayRemainingRequest(
    vmKey: String,
    vmCode: String,
    appToken: String,
    lang: String,
    device: String,
    smsBrand: String,
    tsClient: String,
    @SerializedName("userId") val userId: String?,
    @SerializedName("walletBrandCode") val walletId: String?,
    @SerializedName("bleAddress") val macAddressEsp32: String?,
    @SerializedName("paymentMethodType") val paymentMethodId: String?,
    @SerializedName("sessionToken") val sessionToken: Long?
) : BaseRequest(vmKey, vmCode, appToken, lang, device, smsBrand, tsClient)
