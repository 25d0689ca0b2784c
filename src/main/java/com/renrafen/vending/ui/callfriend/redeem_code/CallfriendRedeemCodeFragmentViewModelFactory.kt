/*
 * A function object that picks a ViewModelProvider.Factory on demand, resolving the lazy owner
 * only when it is invoked.
 */
package com.renrafen.vending.ui.callfriend.redeem_code

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.Lazy

// Uses the owner's default factory if it has one, else the fragment's.
class CallfriendRedeemCodeFragmentViewModelFactory(
    private val fragment: Fragment,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>,
) : () -> ViewModelProvider.Factory {

    override fun invoke(): ViewModelProvider.Factory {
        // Unlike the extras supplier, this always resolves the owner. The fragment's own factory
        // is used when the owner does not implement HasDefaultViewModelProviderFactory.
        val value = ownerDelegate.value
        val hasDefaultViewModelProviderFactory = value as? HasDefaultViewModelProviderFactory
        return hasDefaultViewModelProviderFactory?.defaultViewModelProviderFactory
            ?: fragment.defaultViewModelProviderFactory
    }
}
