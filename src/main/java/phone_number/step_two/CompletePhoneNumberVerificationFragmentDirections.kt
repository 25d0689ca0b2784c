package phone_number.step_two

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.renrafen.vending.R

/**
 * The complete_profile_nav action leaving the verification step: the rest of the profile.
 */
class CompletePhoneNumberVerificationFragmentDirections private constructor() {
    companion object {
        fun completeProfile(): NavDirections = ActionOnlyNavDirections(R.id.completeProfile)
    }
}
