package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName
import com.renrafen.vending.ui.transaction_history.models.BaseTransactionHistoryModel
import com.renrafen.vending.util.network.models.SinglePurchaseItem
import java.io.Serializable

/**
 * An entry of the transaction history as getTransactionHistory returns it (a purchase, a recharge,
 * a credit received or sent); the detail screens get it as their "transaction" argument.
 * Each SerializedName pins the JSON key, so a property can be renamed without changing the wire
 * format. The class has no no-argument constructor, so Gson creates it without running the
 * constructor. The amount and time defaults therefore apply only to instances built in Kotlin.
 * When Gson parses JSON that lacks those keys, amount is 0.0 and time is null.
 */
data class TransactionModel(
    @SerializedName("type")
    val type: String?,
    @SerializedName("status")
    val status: String?,
    @SerializedName("url")
    val url: String,
    @SerializedName("title")
    val title: String?,
    @SerializedName("subtitle")
    val subtitle: String?,
    @SerializedName("amount")
    val amount: Double = 0.0,
    @SerializedName("amountCharged")
    val amountCharged: Double?,
    @SerializedName("time")
    val time: Long? = 0,
    @SerializedName("method")
    val method: String?,
    @SerializedName("purchases")
    val purchases: List<SinglePurchaseItem>?,
    @SerializedName("chip")
    val chip: String?,
    @SerializedName("message")
    val message: String?,
    @SerializedName("currentCredit")
    val currentCredit: Double?,
    @SerializedName("discount")
    val discount: Boolean?,
    @SerializedName("toAdd")
    val toAdd: Boolean?,
    @SerializedName("from")
    val from: String?,
    @SerializedName("microcredit")
    val microcredit: Boolean?,
    @SerializedName("to")
    val to: String?,
    @SerializedName("preAuth")
    val preAuth: Boolean?,
    @SerializedName("preAuthMessage")
    val preAuthMessage: String?,
    @SerializedName("paymentExpireTime")
    val paymentExpireTime: Long?,
    @SerializedName("sessionToken")
    val sessionToken: Long?,
    @SerializedName("remainingAmount")
    val remainingAmount: Double?,
    @SerializedName("bleAddress")
    val bleAddress: String?,
    @SerializedName("purchaseNumber")
    val purchaseNumber: Int?,
    @SerializedName("welfareServiceId")
    val welfareServiceId: Int?,
    @SerializedName("hasReversal")
    val hasReversal: Boolean?,
    @SerializedName("isReverse")
    val isReverse: Boolean?,
    @SerializedName("welfareServiceType")
    val welfareServiceType: String?,
    @SerializedName("isMicromarket")
    val isMicromarket: Boolean?,
    @SerializedName("voucherOwnerName")
    val voucherOwnerName: String?,
    @SerializedName("voucherOwnerLogoUrl")
    val voucherOwnerLogoUrl: String?,
    @SerializedName("isOperatorTransaction")
    val isOperatorTransaction: Boolean?,

    ) : BaseTransactionHistoryModel(), Serializable
