package com.renrafen.vending.model

/**
 * One row of the "how to use" list shown while connected: a text and its icon.
 */
data class VmWayToUse(val text: String, val icon: Int)
