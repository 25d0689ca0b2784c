package com.renrafen.vending.model.type

/** Services a wallet offers (walletServicesList types, by name). */
enum class ServiceListType {
    STARS,
    SATISPAY,
    EDENRED,
    REDIRECT_BRAND,
    // home page banners, checked by name before they open
    MATIPAY_OTP_VERIFY,
    ASSIOPAY,
    GASNET,
    FRIDGE_CATALOG,
    TAKE5,
    MATIPAY_SHOP_ONLINE,
    GIFT_CARD,
    MICRO_MARKET,
    FRIDGE_RESERVATION,
    FRIDGE_OFFICE_RESERVATION,
    OTP_GENERATE,
    SURVEY,
    PAGOPA,
    ECOMMERCE,
    PAY_WITH_QR,
    ADDITIONAL_SERVICES,
    // support requests offered in the report menu
    TICKET_SOLD_OUT,
    TICKET_PAGOPA_PURCHASE,
    TICKET_GIFT_CARD_PURCHASE,
    TICKET_ECOMMERCE_PURCHASE,
    TICKET_ECOMMERCE_PO_NUMBER,
    TICKET_OCS_PURCHASE,
    TICKET_OCS_PRODUCT_SUPPLY,
    TICKET_FRIDGE
}
