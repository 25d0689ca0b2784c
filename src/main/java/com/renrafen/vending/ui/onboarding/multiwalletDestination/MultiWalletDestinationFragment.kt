/*
 * Reads the wallets argument, shows one row per wallet name and, on a tap, opens the privacy step
 * with that wallet's name, id and BLE name.
 */
package com.renrafen.vending.ui.onboarding.multiwalletDestination

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.renrafen.vending.R
import com.renrafen.vending.ui.onboarding.multiwalletDestination.model.WalletData

/**
 * Choice of the wallet to use, a step of the onboarding: the wallets whose machines the search
 * found ("wallets"); the one tapped goes on to its privacy step.
 */
class MultiWalletDestinationFragment : Fragment(R.layout.fragment_multi_wallet_destination) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The list comes out of the Bundle as a Serializable whose element type is erased, so the
        // cast cannot be checked; getSerializable(String) is deprecated from API 33.
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val wallets = requireArguments().getSerializable("wallets") as List<WalletData>
        ViewCompat.requireViewById<ListView>(view, R.id.multiWalletList).apply {
            // Rows follow the order of wallets, so the clicked position indexes the same list.
            adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, wallets.map { it.walletName })
            setOnItemClickListener { _, _, position, _ ->
                val wallet = wallets[position]
                // notFromOnboarding false keeps the privacy step on its onboarding path.
                findNavController().navigate(R.id.salePointPrivacyPolicyDestination, bundleOf("walletBrand" to wallet.walletName,
                    "walletId" to wallet.walletId, "bleName" to wallet.bleName, "isFromCallfriendDirection" to false, "notFromOnboarding" to false))
            }
        }
    }
}
