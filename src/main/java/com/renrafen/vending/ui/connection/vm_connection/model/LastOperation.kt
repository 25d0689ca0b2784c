package com.renrafen.vending.ui.connection.vm_connection.model

import androidx.annotation.StringRes
import com.renrafen.vending.R

/** Why the machine's last credit notification was refused, with the text the session screen shows. */
sealed class LastOperation(@StringRes val message: Int) {
    object GenericConnectionError : LastOperation(R.string.vm_connection_error_generic)
    object ErrorWelfareCreditInsufficientAmount : LastOperation(R.string.vm_connection_error_welfare_credit)
    object WelfareWrongSelection : LastOperation(R.string.vm_connection_error_welfare_selection)
    object VmServiceWrongSelection : LastOperation(R.string.vm_connection_error_service_selection)
    object CreditCardPurchaseModuleOffline : LastOperation(R.string.vm_connection_error_card_offline)
}
