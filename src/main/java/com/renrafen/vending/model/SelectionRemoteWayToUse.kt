package com.renrafen.vending.model

/**
 * A mode whose product selection is described by the server; remoteWayToUse is that text.
 */
class SelectionRemoteWayToUse(
    title: String?,
    description: String?,
    icon: Int,
    val remoteWayToUse: String
) : VmMode(title, description, icon, 4)
