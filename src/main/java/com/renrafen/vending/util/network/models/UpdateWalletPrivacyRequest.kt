package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName
import com.renrafen.vending.model.dto.WalletPrivacyAndTermsModel

/**
 * Body of updateWalletPrivacy: the consents given for a wallet.
 */
class UpdateWalletPrivacyRequest(
    appVersion: String,
    appKey: String,
    appCrc: String,
    language: String,
    deviceId: String,
    brand: String,
    clientTimestamp: String,
    @SerializedName("walletBrandCode") val walletBrandCode: String?,
    @SerializedName("userId") val userId: String?,
    @SerializedName("vmBleName") val vmBleName: String?,
    @SerializedName("walletPrivacyAndTermsModel") val walletPrivacyAndTermsModel: WalletPrivacyAndTermsModel?
) : BaseRequest(appVersion, appKey, appCrc, language, deviceId, brand, clientTimestamp)
