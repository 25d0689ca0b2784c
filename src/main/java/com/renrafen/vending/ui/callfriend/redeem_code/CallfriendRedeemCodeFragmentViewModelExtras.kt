/*
 * A function object that supplies CreationExtras on demand, so nothing is looked up until invoke
 * runs.
 */
package com.renrafen.vending.ui.callfriend.redeem_code

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.Lazy

// Uses the given extras if any, else the owner's default extras, else empty ones.
class CallfriendRedeemCodeFragmentViewModelExtras(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>,
) : () -> CreationExtras {

    override fun invoke(): CreationExtras {
        val extras = extrasProducer?.invoke()
        if (extras != null) {
            return extras
        }
        // The lazy owner is resolved only when the producer is missing or returns null. A non-null
        // producer result never touches the owner.
        val owner = ownerDelegate.value
        val factory = owner as? HasDefaultViewModelProviderFactory
        if (factory != null) {
            return factory.defaultViewModelCreationExtras
        }
        // This is reached when the owner does not implement HasDefaultViewModelProviderFactory.
        return CreationExtras.Empty
    }
}
