package com.renrafen.vending.ui.ecommerce_hq

import android.os.Bundle
import androidx.navigation.fragment.NavHostFragment
import com.renrafen.vending.R
import com.renrafen.vending.ui.activity.BaseActivity
import dagger.hilt.android.AndroidEntryPoint

/**
 * Online ordering, opened from its banner on the home page (request 135): the steps of
 * ecommerce_hq_nav, from the delivery address (EcommerceDeliveryInfoFragment) to the checkout.
 */
@AndroidEntryPoint(BaseActivity::class)
class ECommerceHQActivity : Hilt_ECommerceHQActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ecommerce_hq)
        (supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment)
            .navController.setGraph(R.navigation.ecommerce_hq_nav)
    }
}
