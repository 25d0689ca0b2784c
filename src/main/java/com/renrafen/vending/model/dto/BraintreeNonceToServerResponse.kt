/*
 * Reply after a Braintree nonce is sent: a payment id and a wallet credit, both nullable.
 */
package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

class BraintreeNonceToServerResponse(
    @SerializedName("paymentId") val paymentId: String?,
    @SerializedName("walletCredit") val walletCredit: BigDecimal?
)
