/*
 * Builds a VmMode that always passes 5 to the parent and adds an optional payment method id.
 */
package com.renrafen.vending.model

import java.io.Serializable

class WelfareCardMode(
    title: String,
    description: String,
    val paymentMethodId: String? = null,
    icon: Int
) : VmMode(
    title,
    description,
    icon,
    5
), Serializable
