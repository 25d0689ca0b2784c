package com.renrafen.vending.util

import com.renrafen.vending.SmartVendingApplication

/**
 * Whether the device is online now, asked from anywhere without a context.
 */
class NetworkConnectionMonitor {

    companion object Network {
        @JvmStatic
        fun isConnected(): Boolean = OSUtils.hasInternetConnection(SmartVendingApplication.appContext)
    }
}
