package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName
import com.renrafen.vending.util.logger.logdatamodel.EventModel

/**
 * Body of openTicket and openTicketForFault: a support ticket with the device data and the events
 * logged in the session; a fridge report names the products it is about.
 */
class TicketClusteredRequest(
    appVersion: String,
    appKey: String,
    appCrc: String,
    language: String,
    deviceId: String,
    brand: String,
    clientTimestamp: String,
    @SerializedName("userId") val userId: String?,
    @SerializedName("walletBrandCode") val walletBrandCode: String?,
    @SerializedName("type") val type: String?,
    @SerializedName("contentCode") val contentCode: String?,
    @SerializedName("details") val details: String?,
    @SerializedName("requestedCredit") val requestedCredit: Double?,
    @SerializedName("isoDate") val isoDate: String?,
    @SerializedName("forceSend") val forceSend: Boolean?,
    @SerializedName("deviceBrand") val deviceBrand: String?,
    @SerializedName("deviceModel") val deviceModel: String?,
    @SerializedName("hasNFC") val hasNFC: String?,
    @SerializedName("clientVersion") val clientVersion: String?,
    @SerializedName("vmRbtAddress") val vmRbtAddress: String?,
    @SerializedName("imageBase64") val imageBase64: String?,
    @SerializedName("content") val content: List<EventModel>?,
    @SerializedName("imagesUri") val imagesUri: List<String>?,
    @SerializedName("imagesUriTransaction") val imagesUriTransaction: List<String>?,
    @SerializedName("sessionToken") val sessionToken: Long? = null,
    @SerializedName("products") val products: List<FridgeSoldProducts>? = null
) : BaseRequest(appVersion, appKey, appCrc, language, deviceId, brand, clientTimestamp) {

    /**
     * The form ReceiptRepository uses for a fridge ticket, with the names of
     * AddPaymentMethodOneClickRequest: phoneBrand, phoneModel, isNFCUsed and androidOsVersion are
     * the device fields, macAddressEsp32 the machine address.
     */
    constructor(
        vmKey: String,
        vmCode: String,
        appToken: String,
        lang: String,
        smsBrand: String,
        tsClient: String,
        device: String,
        userId: String?,
        walletId: String?,
        type: String?,
        phoneBrand: String?,
        phoneModel: String?,
        isNFCUsed: String?,
        androidOsVersion: String?,
        macAddressEsp32: String?,
        sessionToken: Long?
    ) : this(
        vmKey, vmCode, appToken, lang, device, smsBrand, tsClient, userId, walletId, type, null, null,
        null, null, null, phoneBrand, phoneModel, isNFCUsed, androidOsVersion, macAddressEsp32, null,
        null, null, null, sessionToken
    )
}
