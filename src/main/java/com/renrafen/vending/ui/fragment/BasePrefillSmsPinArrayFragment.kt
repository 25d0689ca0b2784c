package com.renrafen.vending.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * A login screen whose PIN is typed one digit a field: while it is shown, the SMS that brings the
 * PIN (through Google's SMS Retriever, which needs no SMS permission) fills the fields by itself.
 */
abstract class BasePrefillSmsPinArrayFragment : BaseLoginFragment() {

    /** The PIN's fields, in order. */
    abstract val pinPrefillEdit: ArrayList<EditText>

    private val smsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val status = intent.extras?.get(SmsRetriever.EXTRA_STATUS) as? Status
            if (status?.statusCode == CommonStatusCodes.SUCCESS) {
                prefillPin(intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        ContextCompat.registerReceiver(
            requireContext(), smsReceiver, IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
            SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED
        )
        // Without Google Play services the retriever fails, and the PIN is typed by hand.
        SmsRetriever.getClient(requireActivity()).startSmsRetriever()
            .addOnFailureListener { it.printStackTrace() }
    }

    override fun onPause() {
        requireContext().unregisterReceiver(smsReceiver)
        super.onPause()
    }

    /** The first run of as many digits as there are fields goes one digit to each field. */
    protected fun prefillPin(message: String?) {
        val fields = pinPrefillEdit
        val pin = message?.let { Regex("(?<!\\d)\\d{${fields.size}}(?!\\d)").find(it)?.value } ?: return
        fields.forEachIndexed { i, field -> field.setText(pin[i].toString()) }
    }
}
