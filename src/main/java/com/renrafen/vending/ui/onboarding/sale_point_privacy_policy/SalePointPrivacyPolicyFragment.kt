package com.renrafen.vending.ui.onboarding.sale_point_privacy_policy

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.renrafen.vending.R
import com.renrafen.vending.ui.utils.bindPlainScreen

/**
 * Privacy policy of the sale point's wallet, a step of the onboarding.
 */
class SalePointPrivacyPolicyFragment : Fragment(R.layout.screen_plain) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.bindPlainScreen(R.string.screen_sale_point_privacy_policy)
    }
}
