package com.renrafen.vending.model

/**
 * A mode that gives products for free; freeUse counts the free vends still available in the
 * session.
 */
abstract class FreeMode(
    title: String?,
    description: String?,
    icon: Int,
    priority: Int,
    var freeUse: Int
) : VmMode(title, description, icon, priority)
