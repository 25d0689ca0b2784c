package com.renrafen.vending.ui.main_page.home

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.renrafen.vending.R

/**
 * The home page's actions in main_page_nav. Private constructor, so directions are only obtained
 * through the companion factory.
 */
class HomePageFragmentDirections private constructor() {
    companion object {
        fun goToPromoFragment(): NavDirections = ActionOnlyNavDirections(R.id.goToPromoFragment)

        fun deleteNavigation(): NavDirections = ActionOnlyNavDirections(R.id.deleteNavigation)

        fun goToNotificationFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.goToNotificationFragment)

        fun goToFreeVendFragment(): NavDirections = ActionOnlyNavDirections(R.id.goToFreeVendFragment)
    }
}
