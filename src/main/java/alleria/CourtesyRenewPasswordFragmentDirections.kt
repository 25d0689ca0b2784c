/*
 * Supplies NavDirections for the goToRenewPassword action id, which carries no arguments; the
 * private constructor leaves the companion factory as the only entry point.
 */
package alleria

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.renrafen.vending.R

class CourtesyRenewPasswordFragmentDirections private constructor() {
    companion object {
        fun goToRenewPassword(): NavDirections = ActionOnlyNavDirections(R.id.goToRenewPassword)
    }
}
