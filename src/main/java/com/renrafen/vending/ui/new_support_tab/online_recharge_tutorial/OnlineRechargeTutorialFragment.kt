/*
 * Shows the online recharge tutorial as the shared plain screen, with no state, data or actions of
 * its own.
 */
package com.renrafen.vending.ui.new_support_tab.online_recharge_tutorial

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.renrafen.vending.R
import com.renrafen.vending.ui.utils.bindPlainScreen

/**
 * Tutorial on recharging online, a destination of the support tab.
 */
class OnlineRechargeTutorialFragment : Fragment(R.layout.screen_plain) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Binds only screen_online_recharge_tutorial; no second text argument is passed.
        view.bindPlainScreen(R.string.screen_online_recharge_tutorial)
    }
}
