package com.renrafen.vending.model.dto

/**
 * A wallet changed by notifications the server accepted on its own, listed with the
 * notifications.
 */
class WalletNotificationModel
