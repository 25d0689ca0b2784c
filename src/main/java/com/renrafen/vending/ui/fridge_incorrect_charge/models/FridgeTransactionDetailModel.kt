package com.renrafen.vending.ui.fridge_incorrect_charge.models

import javax.inject.Inject
import javax.inject.Singleton

/** The fridge session a report of a wrong charge is about, set by the receipt of that session. */
@Singleton
class FridgeTransactionDetailModel @Inject constructor() {
    var sessionToken: Long? = null
}
