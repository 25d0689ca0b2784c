package com.renrafen.vending.ui.ecommerce_hq.ecommerce_delivery_info

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.renrafen.vending.R

/**
 * The ecommerce_hq_nav action leaving the delivery step: on to the checkout.
 */
class EcommerceDeliveryInfoFragmentDirections private constructor() {

    companion object {
        fun goToCheckout(): NavDirections = ActionOnlyNavDirections(R.id.goToCheckout)
    }
}
