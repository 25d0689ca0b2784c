package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * Body of addOneClickPaymentMethod. The common fields go under their usual names: vmKey is the app
 * version, vmCode the app key, appToken the app CRC, smsBrand the brand, tsClient the client
 * timestamp, walletId the wallet brand.
 */
class AddPaymentMethodOneClickRequest(
    vmKey: String,
    vmCode: String,
    appToken: String,
    lang: String,
    device: String,
    smsBrand: String,
    tsClient: String,
    @SerializedName("userId") val userId: String?,
    @SerializedName("walletBrandCode") val walletId: String?
) : BaseRequest(vmKey, vmCode, appToken, lang, device, smsBrand, tsClient)
