package com.renrafen.vending.ui.otp_foodstamps

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.renrafen.vending.R
import com.renrafen.vending.util.network.models.ResultWrapper
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

/** What a code entered here verifies: the recharge that OtpActivity's EXTRAS_RECHARGE_OTP names. */
private const val OTP_ACTION = "RECHARGE"

/**
 * The home page's OTP verification rows: the code entered is sent for the service selected
 * (serviceSelected argument), and the server's answer is shown.
 */
@AndroidEntryPoint(Fragment::class)
class OtpInsertFragment : Hilt_OtpInsertFragment(R.layout.fragment_otp_insert) {

    @Inject
    lateinit var repository: OtpRepository

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindOtpClose(view)
        val code = ViewCompat.requireViewById<EditText>(view, R.id.otpInsertCode)
        ViewCompat.requireViewById<View>(view, R.id.otpConfirm).setOnClickListener {
            viewLifecycleOwner.lifecycleScope.launch {
                val result = repository.sendVerifyOtpRequest(code.text.toString(), OTP_ACTION, requireArguments().getString("serviceSelected"))
                ViewCompat.requireViewById<TextView>(view, R.id.otpAnswer).text = when {
                    result !is ResultWrapper.Success -> getString(R.string.generic_something_went_wrong_error)
                    result.response.result == "ok" -> getString(R.string.otp_verified)
                    else -> result.response.message
                }
            }
        }
    }
}
