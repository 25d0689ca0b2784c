package com.renrafen.vending.ui.eden_red

import java.math.BigDecimal

/** The recharge amount chosen before the Edenred flow opens. */
object EdenRedUtil {
    var amountSelected: BigDecimal? = null
}
