package com.renrafen.vending.util.logger.logdatamodel

/**
 * State of a radio (Bluetooth, GPS, network, airplane mode) as logged: 1 on, 0 off.
 */
enum class AntennasStatus(val value: Int) {
    ON(1),
    OFF(0)
}
