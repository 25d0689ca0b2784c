/*
 * Builds the navigation action out of the phone number step. The companion factory wraps the five
 * values in a private data class, and its arguments getter writes them into a new Bundle each time
 * it is read.
 */
package phone_number.step_one

import android.os.Bundle
import androidx.navigation.NavDirections

import com.renrafen.vending.R

/**
 * The complete_profile_nav action leaving the phone number step: the PIN sent to the new number is
 * typed in the verification step.
 */
class CompletePhoneNumberFragmentDirections private constructor() {

    private data class VerifiyPhoneNumber(
        val userId: String,
        val accessToken: String?,
        val prefix: String,
        val phoneWithPrefix: String,
        val smsGetTimeout: Long
    ) : NavDirections {
        override val actionId: Int = R.id.verifiyPhoneNumber

        /**
         * The keys must match the ones CompletePhoneNumberVerificationFragmentArgs.fromBundle
         * reads. A null accessToken is stored as null and read back as null.
         */
        override val arguments: Bundle
            get() = Bundle().apply {
                putString("userId", userId)
                putString("accessToken", accessToken)
                putString("prefix", prefix)
                putString("phoneWithPrefix", phoneWithPrefix)
                putLong("smsGetTimeout", smsGetTimeout)
            }
    }

    companion object {
        fun verifiyPhoneNumber(
            userId: String, accessToken: String?, prefix: String, phoneWithPrefix: String, smsGetTimeout: Long
        ): NavDirections = VerifiyPhoneNumber(userId, accessToken, prefix, phoneWithPrefix, smsGetTimeout)
    }
}
