package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * A wallet changed by notifications the server accepted on its own, listed with the
 * notifications: its brand and its credit after them.
 */
class WalletNotificationModel(
    @SerializedName("walletBrand") val walletBrand: String?,
    @SerializedName("walletCredit") val walletCredit: BigDecimal?
)
