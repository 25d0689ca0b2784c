/*
 * Lists the connection states: three active states carry an optional next call period that
 * defaults to zero, and the four remaining states carry no data.
 */
package com.renrafen.vending.ui.vm_qr_connection

sealed class CheckConnectionStatus{
    data class Connected(val nextCallPeriod: Long? = 0): CheckConnectionStatus()
    data class Connecting(val nextCallPeriod: Long? = 0): CheckConnectionStatus()
    data class Unlocked(val nextCallPeriod: Long? = 0): CheckConnectionStatus()
    data object ErrorOnConnection: CheckConnectionStatus()
    data object Disconnected: CheckConnectionStatus()
    data object Logout: CheckConnectionStatus()
    data object Init: CheckConnectionStatus()
}
