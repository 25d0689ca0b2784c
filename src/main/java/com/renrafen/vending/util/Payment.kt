package com.renrafen.vending.util

/**
 * The online recharge services that the credit recharge screen can start.
 */
object Payment {

    private val paymentGateways = setOf("XPAY", "FONDY", "BRAINTREE", "CLOUD_PAYMENTS", "EASYTRANSAC", "WORDLINE", "RBK_MONEY")

    fun isPaymentGatewayValid(onlineRechargeService: String?): Boolean = onlineRechargeService in paymentGateways
}
