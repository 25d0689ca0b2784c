package com.renrafen.vending.ui.callfriend.redeem_code

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.renrafen.vending.R
import com.renrafen.vending.ui.utils.bindPlainScreen

/**
 * Redeeming a friend's code, a step of the onboarding (callfriend_redeem_code_destination). Back
 * from the privacy step of the friend's wallet, OnboardingActivity hands the code back here
 * ("callfriendCode"), and it shows.
 */
class CallfriendRedeemCodeFragment : Fragment(R.layout.screen_plain) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.bindPlainScreen(R.string.screen_callfriend_redeem_code,
            findNavController().currentBackStackEntry?.savedStateHandle?.get<String>("callfriendCode"))
    }
}
