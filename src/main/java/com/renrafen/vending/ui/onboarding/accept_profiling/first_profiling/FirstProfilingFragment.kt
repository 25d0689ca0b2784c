/*
 * Shows the profiling consent step as the shared plain screen; it records no choice and holds no
 * state.
 */
package com.renrafen.vending.ui.onboarding.accept_profiling.first_profiling

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.renrafen.vending.R
import com.renrafen.vending.ui.utils.bindPlainScreen

/**
 * Consent to profiling, a step of the onboarding.
 */
class FirstProfilingFragment : Fragment(R.layout.screen_plain) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Binds only screen_first_profiling, with no second text argument.
        view.bindPlainScreen(R.string.screen_first_profiling)
    }
}
