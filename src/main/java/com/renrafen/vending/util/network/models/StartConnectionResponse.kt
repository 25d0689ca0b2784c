/*
 * Gson fills this class and its nested types from the startConnection JSON. It matches each
 * property to the key in its SerializedName, so a property such as isMultiVend can be renamed
 * without changing the wire format. The nested classes mirror the JSON objects inside the answer.
 * Gson sets fields by reflection and skips Kotlin null checks, so a missing key leaves
 * activeWelfareServices and activeVmServices null although they are declared non-null, and leaves
 * toUseCustomPrices false. walletCredit is a BigDecimal, so a JSON 1.10 keeps its two decimals,
 * unlike the Double fields.
 */
package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * The answer to startConnection. result carries the encrypted AES key of the session, and the
 * wallet fields the credit and free vends the server holds. vendMode is set when a session is
 * already active ("WALLET", "FREE_VEND", "PROMO:<id>", "WELFARE_SERVICE:<profileId>", ...).
 */
data class StartConnectionResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("sessionToken") val sessionToken: Long?,
    @SerializedName("toUseCustomPrices") val toUseCustomPrices: Boolean,
    @SerializedName("qrCodeConnectionSupported") val isQrCodeConnectionSupported: Boolean?,
    @SerializedName("multiVend") val isMultiVend: Boolean?,
    @SerializedName("nfcCardRequired") val isNfcCardRequired: Boolean?,
    @SerializedName("vendOffline") val vendOffline: Int?,
    @SerializedName("offlineTimeout") val offlineTimeout: Int?,
    @SerializedName("vmTypeCod") val vmTypeCod: Int?,
    @SerializedName("vmFriendlyName") val vmFriendlyName: String?,
    @SerializedName("logoUrl") val logoUrl: String?,
    @SerializedName("vendMode") val vendMode: String?,
    @SerializedName("vendModeToCommunicate") val vendModeToCommunicate: ArrayList<String>?,
    @SerializedName("freeVendPriority") val freeVendPriority: Boolean?,
    @SerializedName("fridgeDoorLockedTime") val fridgeDoorLockedTime: Int?,
    @SerializedName("fridgeReservationId") val fridgeReservationId: String?,
    @SerializedName("walletCredit") val walletCredit: BigDecimal?,
    @SerializedName("walletFreeVendWarm") val walletFreeVendWarm: Int?,
    @SerializedName("walletFreeVendCold") val walletFreeVendCold: Int?,
    @SerializedName("walletFreeVendMixed") val walletFreeVendMixed: Int?,
    @SerializedName("walletFreeVendNonFood") val walletFreeVendNonFood: Int?,
    @SerializedName("walletFreeVendSnack") val walletFreeVendSnack: Int?,
    @SerializedName("walletFreeRecycle") val walletFreeRecycle: Int?,
    @SerializedName("activePromo") val activePromo: ActivePromo?,
    @SerializedName("activeSessionData") val activeSessionData: ActiveSessionData?,
    @SerializedName("activeWelfareServices") val activeWelfareServices: List<ActiveWelfareService>,
    @SerializedName("activeVmServices") val activeVmServices: List<ActiveVmService>,
    @SerializedName("paymentMethods") val paymentMethods: List<PaymentMethodResponse>?,
    @SerializedName("productsWithoutTags") val productsWithoutTags: List<ProductWithoutTag>?,
    @SerializedName("remainingPayment") val remainingPayment: RemainingPayment?
) {
    // The promotion in force for the session. Every field is nullable, so a JSON object with only
    // promoId still parses. promoDiscountPerc is a Double, so a value like 12.5 is kept whole,
    // unlike the Int discount of ActiveWelfareService.
    data class ActivePromo(
        @SerializedName("promoId") val promoId: Int?,
        @SerializedName("promoType") val promoType: String?,
        @SerializedName("promoTitle") val promoTitle: String?,
        @SerializedName("promoDescription") val promoDescription: String?,
        @SerializedName("promoDiscountPerc") val promoDiscountPerc: Double?
    )

    // Wraps a single vendMode parsed from its own JSON object, apart from the top-level vendMode
    // field. Either one is null when its key is absent.
    data class ActiveSessionData(
        @SerializedName("vendMode") val vendMode: String?
    )

    // One element of activeWelfareServices. welfareServiceDiscountPerc is an Int, so a fractional
    // JSON value such as 12.5 makes Gson fail the whole parse instead of rounding it.
    // welfareServiceVmSelections is a plain list of strings.
    data class ActiveWelfareService(
        @SerializedName("welfareServiceType") val welfareServiceType: String?,
        @SerializedName("welfareServiceId") val welfareServiceId: Int?,
        @SerializedName("welfareServiceProfileId") val welfareServiceProfileId: String?,
        @SerializedName("welfareServiceProfileDes") val welfareServiceProfileDes: String?,
        @SerializedName("welfareServiceMessage") val welfareServiceMessage: String?,
        @SerializedName("welfareServiceExpireTime") val welfareServiceExpireTime: Long?,
        @SerializedName("welfareServiceRemainingValue") val welfareServiceRemainingValue: Double?,
        @SerializedName("welfareServiceVmSelections") val welfareServiceVmSelections: List<String>?,
        @SerializedName("welfareServiceDiscountPerc") val welfareServiceDiscountPerc: Int?,
        @SerializedName("welfareAppPriceVendMode") val welfareAppPriceVendMode: String?
    )

    // vmServiceSelections is read from a JSON object whose keys become the map keys and whose
    // values must be whole numbers. For example, {"A1": 2} gives a map from "A1" to 2.
    data class ActiveVmService(
        @SerializedName("vmServiceType") val vmServiceType: String?,
        @SerializedName("vmServiceSelections") val vmServiceSelections: Map<String, Int>?,
        @SerializedName("vmServiceMessage") val vmServiceMessage: String?
    )

    /** A purchase of an earlier session on this machine still to be paid. */
    data class RemainingPayment(
        @SerializedName("bleAddress") val bleAddress: String,
        @SerializedName("sessionToken") val sessionToken: Long,
        @SerializedName("paymentMethodType") val paymentMethodType: String
    )

    // One fridge product listed in productsWithoutTags. The price is a Double and the quantity an
    // Int, and a product missing either key parses with that field null.
    data class ProductWithoutTag(
        @SerializedName("fridgeProdDes") val fridgeProdDes: String?,
        @SerializedName("fridgeProdImgUrl") val fridgeProdImgUrl: String?,
        @SerializedName("fridgeProdPrice") val fridgeProdPrice: Double?,
        @SerializedName("fridgeProdQuantity") val fridgeProdQuantity: Int?
    )
}
