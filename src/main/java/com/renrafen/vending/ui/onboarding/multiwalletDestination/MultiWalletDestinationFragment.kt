package com.renrafen.vending.ui.onboarding.multiwalletDestination

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.renrafen.vending.R
import com.renrafen.vending.ui.utils.bindPlainScreen

/**
 * Choice of the wallet to use, a step of the onboarding.
 */
class MultiWalletDestinationFragment : Fragment(R.layout.screen_plain) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.bindPlainScreen(R.string.screen_multi_wallet_destination)
    }
}
