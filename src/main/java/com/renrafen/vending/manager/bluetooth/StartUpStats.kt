package com.renrafen.vending.manager.bluetooth

import com.renrafen.vending.SmartVendingApplication

/** How long the start took: from the application's start to the end of the automatic login. */
object StartUpStats {
    private var endStartUpTime = 0L

    fun setEndStartUpTime() {
        endStartUpTime = System.currentTimeMillis()
    }

    /** 0 when the application's start is unknown. */
    fun getStartUpTimeAmount(): Long = SmartVendingApplication.startCheckEnv?.let { endStartUpTime - it } ?: 0L
}
