/*
 * Supplies ViewPager2 with two gift card pages: the retailer catalogue at position 0 and the
 * user's bought cards at position 1. FragmentStateAdapter calls createFragment when each page is
 * needed, and the matching constructor list is passed into that fragment when it is created. Any
 * other position falls back to a GiftCardListFragment built with no arguments.
 */
package com.renrafen.vending.ui.adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.renrafen.vending.model.dto.ShoppingCatalogRetailerCard
import com.renrafen.vending.model.dto.ShoppingCatalogUserGiftCard
import com.renrafen.vending.ui.gift_card.list.GiftCardBoughtListFragment
import com.renrafen.vending.ui.gift_card.list.GiftCardListFragment

class GiftCardFragmentStateAdapter(fragment: Fragment, private val giftCardCatalog: List<ShoppingCatalogRetailerCard>,
                                   private val giftCardBought: List<ShoppingCatalogUserGiftCard>)
    : FragmentStateAdapter(fragment)
{
    override fun getItemCount(): Int = 2                // n of tabs

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> GiftCardListFragment.newInstance(giftCardCatalog)           // Gift card catalog tab
            1 -> GiftCardBoughtListFragment.newInstance(giftCardBought)       // Gift card bought tab
            else -> GiftCardListFragment()
        }
    }
}
