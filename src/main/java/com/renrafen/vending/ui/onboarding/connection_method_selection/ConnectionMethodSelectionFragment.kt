package com.renrafen.vending.ui.onboarding.connection_method_selection

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.renrafen.vending.R
import com.renrafen.vending.ui.new_nfc_card_binding.BindNfcCardViewModel
import com.renrafen.vending.ui.utils.bindPlainScreen

/**
 * Choice of how to connect to the machines, a step of the onboarding. A tapped NFC card, which
 * OnboardingActivity hands to viewModel, is bound to the wallet and the outcome is shown here.
 */
class ConnectionMethodSelectionFragment : Fragment(R.layout.screen_plain) {

    val viewModel: BindNfcCardViewModel by viewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.bindPlainScreen(R.string.screen_connection_method_selection, getString(R.string.bind_nfc_card_hint))
        viewModel.cardBound.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandledOrReturnNull?.let { bound ->
                view.bindPlainScreen(R.string.screen_connection_method_selection, getString(if (bound) R.string.bind_nfc_card_done else R.string.bind_nfc_card_failed))
            }
        }
    }
}
