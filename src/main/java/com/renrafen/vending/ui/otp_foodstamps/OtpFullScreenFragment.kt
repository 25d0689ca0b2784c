/*
 * Puts the otpString argument into the code view and wires the shared close button through
 * bindOtpClose; a missing argument leaves the view empty.
 */
package com.renrafen.vending.ui.otp_foodstamps

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.renrafen.vending.R

/** An OTP notification's code (the otpString argument), shown across the screen. */
class OtpFullScreenFragment : Fragment(R.layout.fragment_otp_full_screen) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewCompat.requireViewById<TextView>(view, R.id.otpCode).text = requireArguments().getString("otpString")
        bindOtpClose(view)
    }
}
