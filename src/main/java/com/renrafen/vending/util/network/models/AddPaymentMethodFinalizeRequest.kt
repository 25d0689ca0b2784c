/*
 * Carries the finalize step of adding a payment method: BaseRequest holds the seven common fields,
 * and this class adds user id, wallet brand code and order number under their JSON keys. The
 * companion invoke gives callers a second way to build it.
 */
package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * Body of addPaymentMethodFinalize and connectionPreAuthFinalize: the order number the gateway
 * returned. ReceiptRepository builds it with the names of AddPaymentMethodOneClickRequest.
 */
class AddPaymentMethodFinalizeRequest(
    appVersion: String,
    appKey: String,
    appCrc: String,
    language: String,
    deviceId: String,
    brand: String,
    clientTimestamp: String,
    @SerializedName("userId") val userId: String?,
    @SerializedName("walletBrandCode") val walletBrandCode: String?,
    @SerializedName("orderNumber") val orderNumber: String?
) : BaseRequest(appVersion, appKey, appCrc, language, deviceId, brand, clientTimestamp) {
    companion object {
        /**
         * Forwards its arguments by position, so vmKey becomes appVersion, vmCode appKey, appToken
         * appCrc, smsBrand brand, tsClient clientTimestamp, walletId walletBrandCode and orderNum
         * orderNumber.
         */
        operator fun invoke(
            vmKey: String,
            vmCode: String,
            appToken: String,
            lang: String,
            device: String,
            smsBrand: String,
            tsClient: String,
            userId: String?,
            walletId: String?,
            orderNum: String?
        ) = AddPaymentMethodFinalizeRequest(vmKey, vmCode, appToken, lang, device, smsBrand, tsClient, userId, walletId, orderNum)
    }
}
