/*
 * Returns a country ISO code, taking the explicitly set code first, then the last logged user's
 * code, then the device locale's country.
 */
package com.renrafen.vending.ui.utils

import com.renrafen.vending.persistence.dao.UserDAO
import java.util.Locale

object CountryCodeModel {
    var code:String? = null

    val isoCode: String
        get() {
            val country = Locale.getDefault().country
            val lastLoggedUser = UserDAO.getLastLoggedUserClone()
            val lastLoggedUserCountryCode = lastLoggedUser?.isoCode
            // This check runs after the user lookup, so the lookup still happens even when code is
            // set.
            if(!code.isNullOrEmpty()) return code!!
            return if (lastLoggedUserCountryCode.isNullOrEmpty()) country else lastLoggedUserCountryCode
        }
}
