/*
 * Supplies the ViewModelProvider.Factory for a view model lookup: the owner's default factory when
 * the owner offers one, otherwise the default factory of the fragment passed as thisViewModels.
 */
package com.renrafen.vending.ui.onboarding.wallet_creation

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.Lazy
import kotlin.jvm.functions.Function0

class NewWalletCreationFragmentFactoryProducer(private val thisViewModels: Fragment, private val ownerDelegate: Lazy<ViewModelStoreOwner>) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        // With no explicit factory to check first, every call resolves the lazy owner, so the
        // owner must be available by the time the factory is requested.
        return (ownerDelegate.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
            ?: thisViewModels.defaultViewModelProviderFactory
    }
}
