/*
 * Rebuilds the verification step's arguments from the Bundle the phone number step's action fills,
 * using the same five keys.
 */
package phone_number.step_two

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * Navigation arguments of the verification step, as the phone number step's action puts them.
 */
data class CompletePhoneNumberVerificationFragmentArgs(
    val userId: String,
    val accessToken: String?,
    val prefix: String,
    val phoneWithPrefix: String,
    val smsGetTimeout: Long
) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): CompletePhoneNumberVerificationFragmentArgs {
            bundle.classLoader = CompletePhoneNumberVerificationFragmentArgs::class.java.classLoader
            // userId, prefix and phoneWithPrefix must be present, or !! throws
            // NullPointerException. A missing smsGetTimeout reads as 0, and only accessToken may
            // be null.
            return CompletePhoneNumberVerificationFragmentArgs(
                bundle.getString("userId")!!,
                bundle.getString("accessToken"),
                bundle.getString("prefix")!!,
                bundle.getString("phoneWithPrefix")!!,
                bundle.getLong("smsGetTimeout")
            )
        }
    }
}
