package com.renrafen.vending.model.type

/** Payment methods of a transaction, matched by name. */
enum class TypePayment {
    CREDIT_CARD,
    GOOGLE_PAY,
    PAYPAL
}
