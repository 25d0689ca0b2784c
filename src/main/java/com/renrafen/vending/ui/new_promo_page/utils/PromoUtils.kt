package com.renrafen.vending.ui.new_promo_page.utils

import javax.inject.Inject
import javax.inject.Singleton

/** The promo the user opened from a list, for the promo details page. */
@Singleton
class PromoUtils @Inject constructor() {
    var clickedItem: Int? = null
}
