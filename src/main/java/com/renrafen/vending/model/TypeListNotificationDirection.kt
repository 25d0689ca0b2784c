package com.renrafen.vending.model

/**
 * Paging direction of the notification list, sent to the server by name.
 */
enum class TypeListNotificationDirection {
    UP,
    DOWN
}
