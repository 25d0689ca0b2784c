/*
 * Wires the close button, then requests a code from OtpRepository and writes one of three texts
 * into the same code view.
 */
package com.renrafen.vending.ui.otp_foodstamps

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.renrafen.vending.R
import com.renrafen.vending.util.network.models.ResultWrapper
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * The home page's OTP_GENERATE row: on opening, the server generates a code for the user, which
 * is shown, or its message where it refuses.
 */
@AndroidEntryPoint(Fragment::class)
class OtpGenerateFragment : Hilt_OtpGenerateFragment(R.layout.fragment_otp_generate) {

    @Inject
    lateinit var repository: OtpRepository

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindOtpClose(view)
        viewLifecycleOwner.lifecycleScope.launch {
            // Runs in the view's lifecycle scope, so leaving the screen cancels the request and no
            // text is written to a destroyed view.
            val result = repository.sendGenerateOtpRequest()
            // Any wrapper other than Success gives the generic error; a success whose result is
            // "ok" shows otpString, and any other result shows the server's message.
            ViewCompat.requireViewById<TextView>(view, R.id.otpCode).text = when {
                result !is ResultWrapper.Success -> getString(R.string.generic_something_went_wrong_error)
                result.response.result == "ok" -> result.response.otpString
                else -> result.response.message
            }
        }
    }
}
