package com.renrafen.vending.model

import java.io.Serializable

/**
 * A way of paying or getting products at a vending machine. Mode lists are ordered by priority,
 * lowest first.
 */
abstract class VmMode(
    val title: String?,
    val description: String?,
    val icon: Int,
    val priority: Int
) : Serializable
