package com.renrafen.vending.ui.new_support_tab.new_loyalty_tutorial

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.renrafen.vending.R
import com.renrafen.vending.ui.utils.bindPlainScreen

/**
 * Tutorial on the loyalty stars, a destination of the support tab, also opened from the loyalty
 * settings (LoyaltyInfoFragment).
 */
class NewLoyaltyTutorialFragment : Fragment(R.layout.screen_plain) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.bindPlainScreen(R.string.screen_tutorial_loyalty)
    }

    companion object {
        @JvmStatic
        fun newInstance() = NewLoyaltyTutorialFragment()
    }
}
