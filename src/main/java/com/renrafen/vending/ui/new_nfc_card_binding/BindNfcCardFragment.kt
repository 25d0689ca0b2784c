package com.renrafen.vending.ui.new_nfc_card_binding

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.renrafen.vending.R
import com.renrafen.vending.ui.utils.bindPlainScreen

/**
 * Binding of an NFC card to the wallet, a destination of the main page. The user taps the card;
 * the main page hands the tag to viewModel and the outcome is shown here.
 */
class BindNfcCardFragment : Fragment(R.layout.screen_plain) {

    val viewModel: BindNfcCardViewModel by viewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.bindPlainScreen(R.string.screen_bind_nfc_card, getString(R.string.bind_nfc_card_hint))
        viewModel.cardBound.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandledOrReturnNull?.let { bound ->
                view.bindPlainScreen(R.string.screen_bind_nfc_card, getString(if (bound) R.string.bind_nfc_card_done else R.string.bind_nfc_card_failed))
            }
        }
    }
}
