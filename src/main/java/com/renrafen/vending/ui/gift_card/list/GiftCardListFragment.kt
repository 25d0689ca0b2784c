/*
 * Lists the gift cards on sale from a JSON array held in its arguments. A tap on a card goes to
 * the parent GiftCardFragment's buy.
 */
package com.renrafen.vending.ui.gift_card.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.renrafen.vending.model.dto.ShoppingCatalogRetailerCard
import com.renrafen.vending.ui.adapter.GiftCardRecyclerAdapter
import com.renrafen.vending.ui.gift_card.GiftCardFragment

/**
 * The gift cards on sale (first tab of GiftCardFragment); a tap buys one.
 */
class GiftCardListFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context)
            // The cast requires this fragment to be a child of GiftCardFragment. Under any other
            // parent, a tap throws ClassCastException.
            adapter = GiftCardRecyclerAdapter { (requireParentFragment() as GiftCardFragment).buy(it) }.apply {
                // A missing argument gives a null array, which orEmpty turns into an empty list.
                submitItems(ArrayList(Gson().fromJson(arguments?.getString(ITEMS), Array<ShoppingCatalogRetailerCard>::class.java).orEmpty().asList()))
            }
        }

    companion object {
        /**
         * GiftCardBoughtListFragment uses this same key for its own argument.
         */
        const val ITEMS = "ITEMS"

        fun newInstance(list: List<ShoppingCatalogRetailerCard>) =
            GiftCardListFragment().apply { arguments = bundleOf(ITEMS to Gson().toJson(list)) }
    }
}
