package com.renrafen.vending.ui.qrcode_payment_confirmation

import com.renrafen.vending.ui.micro_market.new_mk_models.ServiceDataModel
import javax.inject.Inject
import javax.inject.Singleton

/** The payment a scanned totem or API code asks for, kept for the payment confirmation. */
@Singleton
class TotemPaymentModel @Inject constructor() {
    var data: ServiceDataModel? = null
    var paymentAmount: Double? = null
    var qrCode: String? = null
}
