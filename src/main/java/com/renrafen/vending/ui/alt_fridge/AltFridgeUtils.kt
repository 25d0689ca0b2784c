package com.renrafen.vending.ui.alt_fridge

import javax.inject.Inject
import javax.inject.Singleton

object AltFridgeUtils {

    /** The session of the fridge a scanned code opened, kept for the fridge's screens. */
    @Singleton
    class AltFridgeUtil @Inject constructor() {
        var sessionToken: Long? = null
    }
}
