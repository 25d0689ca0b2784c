/*
 * Builds the CreationExtras for creating a view model; the owner delegate is read only when no
 * producer is given or the producer returns null.
 */
package com.renrafen.vending.ui.missing_data_request.dummy_complete_profile

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

import kotlin.Lazy

// Supplies creation extras: the explicit producer first, then the owner's defaults, else empty
internal class DummyCompleteProfileFragmentExtras(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>,
) : () -> CreationExtras {
    /**
     * For example, a producer that returns null falls through to the owner, and an owner without
     * HasDefaultViewModelProviderFactory yields CreationExtras.Empty.
     */
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: run {
        val owner = ownerDelegate.value
        if (owner is HasDefaultViewModelProviderFactory) {
            owner.defaultViewModelCreationExtras
        } else CreationExtras.Empty
    }
}
