/*
 * Gives step 1 a NavDirections, with no arguments, for its only action to step 2. The private
 * constructor leaves the companion as the only way in.
 */
package com.renrafen.vending.ui.update_user_pin_code.update_pin_screen

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.renrafen.vending.R

/**
 * The biometric_nav actions leaving the custom PIN's step 1.
 */
class UpdateUserPinFragmentStep1Directions private constructor() {
    companion object {
        fun actionUpdateUserPinFragmentToUpdateUserPinFragment2(): NavDirections =
            ActionOnlyNavDirections(R.id.action_updateUserPinFragment_to_updateUserPinFragment2)
    }
}
