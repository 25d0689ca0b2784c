/*
 * Supplies the CreationExtras for a view model lookup: an explicit producer wins, otherwise the
 * owner's default extras when the owner offers them, otherwise the empty extras.
 */
package com.renrafen.vending.ui.onboarding.wallet_creation

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.Lazy
import kotlin.jvm.functions.Function0

class NewWalletCreationFragmentExtrasProducer(private val extrasProducer: (() -> CreationExtras)?, private val ownerDelegate: Lazy<ViewModelStoreOwner>) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        // The lazy owner is only resolved when no explicit producer was given, because the right
        // side of ?: runs only on a null extrasProducer.
        return extrasProducer?.invoke() ?: (ownerDelegate.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: CreationExtras.Empty
    }
}
