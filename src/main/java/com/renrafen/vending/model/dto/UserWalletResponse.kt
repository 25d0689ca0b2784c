package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * A wallet as the server returns it. Any key may be missing, so every field is nullable.
 */
data class UserWalletResponse(
    @SerializedName("walletBrand") val walletBrand: String?,
    @SerializedName("walletLocalNamePrefix") val walletLocalNamePrefix: String?,
    @SerializedName("walletCredit") val walletCredit: BigDecimal?,
    @SerializedName("walletFreeVend") val walletFreeVend: Int?,
    @SerializedName("walletFreeVendCold") val walletFreeVendCold: Int?,
    @SerializedName("walletFreeVendSnack") val walletFreeVendSnack: Int?,
    @SerializedName("walletFreeVendMixed") val walletFreeVendMixed: Int?,
    @SerializedName("walletFreeVendNonFood") val walletFreeVendNonFood: Int?,
    @SerializedName("walletFreeRecycle") val walletFreeRecycle: Int?,
    @SerializedName("walletName") val walletName: String?,
    @SerializedName("walletCountryCode") val walletCountryCode: String?,
    @SerializedName("walletCurrencyCode") val walletCurrencyCode: String?,
    @SerializedName("walletDecimalPlaces") val walletDecimalPlaces: Int?,
    @SerializedName("walletOnlineRechargeStep") val walletOnlineRechargeStep: Int?,
    @SerializedName("walletDefaultOnlineRechargeStep") val walletDefaultOnlineRechargeStep: Int?,
    @SerializedName("walletOnlineRechargeMaxStepNum") val walletOnlineRechargeMaxStepNum: Int?,
    @SerializedName("walletMicroCreditStep") val walletMicroCreditStep: Int?,
    @SerializedName("walletOnlineRechargeService") val walletOnlineRechargeService: String?,
    @SerializedName("walletRechargeServiceWorksWithNotification") val walletRechargeServiceWorksWithNotification: Boolean?,
    @SerializedName("walletOnlineRechargeServiceSupportOneClick") val walletOnlineRechargeServiceSupportOneClick: Boolean?,
    @SerializedName("walletHasCardNfc") val walletHasCardNfc: Boolean?,
    @SerializedName("walletServices") val walletServices: String?,
    @SerializedName("walletPrivacy") val walletPrivacy: WalletPrivacyAndTermsModel?,
    @SerializedName("walletMaxVmCredit") val walletMaxVmCredit: BigDecimal?,
    @SerializedName("walletMaxVmCreditPagoPa") val walletMaxVmCreditPagoPa: BigDecimal?,
    @SerializedName("walletPrivacyConsentThreshold") val walletPrivacyConsentThreshold: Int?,
    @SerializedName("walletHasCallFriendSession") val walletHasCallFriendSession: Boolean?,
    @SerializedName("walletMainOfficeCod") val walletMainOfficeCod: String?,
    @SerializedName("walletBrandLogoUrl") val walletBrandLogoUrl: String?,
    @SerializedName("walletFridgeReservationMode") val walletFridgeReservationMode: String?,
    @SerializedName("walletCurrentFridgeReservationId") val walletCurrentFridgeReservationId: String?,
    @SerializedName("walletPromoCounter") val walletPromoCounter: Int?,
    @SerializedName("walletTicketAutomationEnabled") val walletTicketAutomationEnabled: Boolean?,
    @SerializedName("walletTicketAutomationRequestTimeout") val walletTicketAutomationRequestTimeout: Int?,
    @SerializedName("walletTicketAutomationNetworkIssueThreshold") val walletTicketAutomationNetworkIssueThreshold: Int?,
    @SerializedName("walletHasTicketHistory") val walletHasTicketHistory: Boolean?,
    @SerializedName("walletOnlineRechargeServiceSupportTicketRealTimeRefund") val walletOnlineRechargeServiceSupportTicketRealTimeRefund: Boolean?,
    @SerializedName("walletMaxAmount") val walletMaxAmount: BigDecimal?,
    @SerializedName("walletPrefixesRegex") val walletPrefixesRegex: String?,
    @SerializedName("walletSurveyFromAccountNumber") val walletSurveyFromAccountNumber: Int?,
    @SerializedName("walletServicesList") val walletServicesList: List<WalletServicesListResponse>?,
)
