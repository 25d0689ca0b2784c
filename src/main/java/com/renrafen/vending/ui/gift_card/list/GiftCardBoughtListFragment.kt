/*
 * Lists the user's bought gift cards by reusing the catalogue's card adapter. The list arrives as
 * JSON in the fragment's arguments. Each bought card is mapped to a catalogue card whose name
 * holds the retailer name and, on a second line, the gift card code. The adapter gets an empty
 * click handler, so taps do nothing.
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
import com.renrafen.vending.model.dto.ShoppingCatalogUserGiftCard
import com.renrafen.vending.ui.adapter.GiftCardRecyclerAdapter

/**
 * The gift cards the user has bought (second tab of GiftCardFragment), each with its code.
 */
class GiftCardBoughtListFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = GiftCardRecyclerAdapter {}.apply {
                // Without the argument, fromJson gets null and returns null, and orEmpty turns
                // that into an empty list.
                submitItems(ArrayList(Gson().fromJson(arguments?.getString(GiftCardListFragment.ITEMS), Array<ShoppingCatalogUserGiftCard>::class.java)
                    .orEmpty().map { ShoppingCatalogRetailerCard("${it.retailerName}\n${it.giftCardCode}", it.retailerImageUrl) }))
            }
        }

    companion object {
        /**
         * The list is stored as a JSON string under GiftCardListFragment's ITEMS key, so it is
         * restored with the arguments bundle when the fragment is recreated.
         */
        fun newInstance(list: List<ShoppingCatalogUserGiftCard>) =
            GiftCardBoughtListFragment().apply { arguments = bundleOf(GiftCardListFragment.ITEMS to Gson().toJson(list)) }
    }
}
