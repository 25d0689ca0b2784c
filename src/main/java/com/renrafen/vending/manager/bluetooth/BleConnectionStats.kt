package com.renrafen.vending.manager.bluetooth

import javax.inject.Inject

/** When the startConnection call of the current connection began and ended, in ms. */
class BleConnectionStats @Inject constructor() {
    var netCallInitStartConnectionTimeStamp: Long? = null
    var netCallEndStartConnectionTimeStamp: Long? = null

    fun initNetCallStats() {
        netCallInitStartConnectionTimeStamp = null
        netCallEndStartConnectionTimeStamp = null
    }
}
