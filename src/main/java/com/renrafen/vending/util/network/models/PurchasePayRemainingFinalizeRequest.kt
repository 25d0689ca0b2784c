package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * Body of purchasePayRemainingFinalize: the order paid through the gateway.
 */
class PurchasePayRemainingFinalizeRequest(
    vmKey: String,
    vmCode: String,
    appToken: String,
    lang: String,
    device: String,
    smsBrand: String,
    tsClient: String,
    @SerializedName("userId") val userId: String?,
    @SerializedName("walletBrandCode") val walletId: String?,
    @SerializedName("orderNumber") val orderNum: String?
) : BaseRequest(vmKey, vmCode, appToken, lang, device, smsBrand, tsClient)
