/*
 * Supplies ViewPager2 with two promo list pages, both NewPromoListFragment: position 0 passes true
 * and position 1 passes false, matching the inline labels. Any other position gets a fragment
 * built with no arguments.
 */
package com.renrafen.vending.ui.adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.renrafen.vending.ui.new_promo_page.promo_list_page.NewPromoListFragment

class NewPromoListFragmentStateAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
    override fun getItemCount(): Int = 2

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> NewPromoListFragment.newInstance(true)    // Promos programmed
            1 -> NewPromoListFragment.newInstance(false)             // Promos expired
            else -> NewPromoListFragment()
        }
    }
}
