/*
 * Screen density buckets, declared from ldpi, the lowest, up to xxhdpi.
 */
package com.renrafen.vending.model

enum class MonitorDensity {
    ldpi,
    mdpi,
    hdpi,
    xhdpi,
    xxhdpi
}
