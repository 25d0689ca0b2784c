package com.renrafen.vending.manager.payments

/** Whether a payment page could be opened in a browser tab (OK) or no browser was found (KO). */
sealed class ChromeTabResultHelper {
    object OK : ChromeTabResultHelper()
    object KO : ChromeTabResultHelper()
}
