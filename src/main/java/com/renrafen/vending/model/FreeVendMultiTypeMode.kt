package com.renrafen.vending.model

/**
 * Free vends of several types: selections maps a rack position to its free-vend type.
 */
class FreeVendMultiTypeMode(
    title: String?,
    description: String?,
    icon: Int,
    numFreeVendTotal: Int,
    val selections: Map<String, Int>,
    val message: String?
) : FreeMode(title, description, icon, 2, numFreeVendTotal)
