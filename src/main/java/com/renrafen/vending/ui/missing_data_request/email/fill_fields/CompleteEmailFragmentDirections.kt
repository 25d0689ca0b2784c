/*
 * Builds the navigation action that leaves the e-mail step, carrying the entered e-mail, name and
 * surname as string arguments.
 */
package com.renrafen.vending.ui.missing_data_request.email.fill_fields

import android.os.Bundle
import androidx.navigation.NavDirections

import com.renrafen.vending.R

/**
 * The complete_profile_nav action leaving the e-mail step: the e-mail waits for its confirmation.
 */
class CompleteEmailFragmentDirections private constructor() {

    private data class VerifyEmail(val email: String, val name: String, val surname: String) : NavDirections {
        override val actionId: Int = R.id.verifyEmail

        /**
         * A new Bundle is built on every read, and its keys must match the argument names of the
         * verifyEmail destination.
         */
        override val arguments: Bundle
            get() = Bundle().apply {
                putString("email", email)
                putString("name", name)
                putString("surname", surname)
            }
    }

    companion object {
        fun verifyEmail(email: String, name: String, surname: String): NavDirections = VerifyEmail(email, name, surname)
    }
}
