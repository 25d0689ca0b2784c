package com.renrafen.vending.model.type

/** Services a wallet offers (walletServicesList types, by name). */
enum class ServiceListType {
    STARS,
    SATISPAY,
    EDENRED,
    REDIRECT_BRAND
}
