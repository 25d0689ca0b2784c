package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * The wallet as a session left it.
 */
data class WalletConnection(
    @SerializedName("walletCredit") val walletCredit: Double?,
    @SerializedName("walletFreeVend") val walletFreeVend: Int?,
    @SerializedName("walletFreeVendCold") val walletFreeVendCold: Int?,
    @SerializedName("walletFreeVendSnack") val walletFreeVendSnack: Int?,
    @SerializedName("walletFreeVendMixed") val walletFreeVendMixed: Int?,
    @SerializedName("walletFreeVendNoFood") val walletFreeVendNoFood: Int?,
    @SerializedName("walletFreeRecycle") val walletFreeRecycle: Int?
)
