/*
 * Picks the ViewModelProvider.Factory for a view model: each invoke reads the lazy owner, and the
 * fragment's own default factory serves as the fallback.
 */
package com.renrafen.vending.ui.missing_data_request.dummy_complete_profile

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

import kotlin.Lazy

// Uses the owner's default factory when available, otherwise the fragment's
internal class DummyCompleteProfileFragmentFactory(
    private val fragment: Fragment,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>,
) :
    () -> ViewModelProvider.Factory {
    /**
     * Reading value here forces the Lazy on the first call; a plain ViewModelStoreOwner with no
     * defaults yields fragment.defaultViewModelProviderFactory.
     */
    override fun invoke(): ViewModelProvider.Factory = ownerDelegate.value.let {
        if (it is HasDefaultViewModelProviderFactory) it.defaultViewModelProviderFactory else it.let {
            fragment.defaultViewModelProviderFactory
        }
    }
}
