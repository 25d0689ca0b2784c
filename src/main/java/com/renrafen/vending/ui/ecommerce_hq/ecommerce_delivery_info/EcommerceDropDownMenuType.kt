package com.renrafen.vending.ui.ecommerce_hq.ecommerce_delivery_info

/**
 * The address fields of the delivery step that offer suggestions, each with its own menu.
 */
sealed class EcommerceDropDownMenuType {
    object DeliveryAddress : EcommerceDropDownMenuType()
    object DeliveryPostalCode : EcommerceDropDownMenuType()
    object DeliveryCity : EcommerceDropDownMenuType()
    object DeliveryCountry : EcommerceDropDownMenuType()
    object BillingAddress : EcommerceDropDownMenuType()
    object BillingPostalCode : EcommerceDropDownMenuType()
    object BillingCity : EcommerceDropDownMenuType()
    object BillingCountry : EcommerceDropDownMenuType()
}
