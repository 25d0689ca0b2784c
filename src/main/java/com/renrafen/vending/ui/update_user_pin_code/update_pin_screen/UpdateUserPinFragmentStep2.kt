package com.renrafen.vending.ui.update_user_pin_code.update_pin_screen

import androidx.fragment.app.Fragment
import com.renrafen.vending.R

/**
 * Step 2 of the custom PIN, reached from step 1 once a PIN is accepted; only its title is shown
 * here.
 */
class UpdateUserPinFragmentStep2 : Fragment(R.layout.fragment_update_user_pin_step2)
