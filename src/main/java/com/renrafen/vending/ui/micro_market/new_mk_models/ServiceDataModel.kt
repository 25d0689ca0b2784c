package com.renrafen.vending.ui.micro_market.new_mk_models

import java.io.Serializable

/**
 * The details of the service a scanned code names (verifyQrCode's serviceData), handed on to the
 * micro market's cart and to the payment confirmation.
 */
class ServiceDataModel : Serializable
