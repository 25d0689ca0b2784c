/*
 * Checks the typed phone number and passes it on to the host through NewLoginListener, which also
 * opens the FAQ. The prefix shown starts as the stored pick or, without one, the device's country
 * code. A result from SelectCountryCodeActivity replaces it, and proceed reads whatever the prefix
 * view shows at that moment.
 */
package com.renrafen.vending.ui.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.renrafen.vending.R
import com.renrafen.vending.manager.preferences.SharedPreferenceManager
import com.renrafen.vending.ui.activity.SelectCountryCodeActivity
import com.renrafen.vending.ui.widget.custom.BaseLoadingListener
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.WidgetUtil

/**
 * Login, first step: the phone number (prefix from the country picker) of a registered user. A
 * valid number goes on to the PIN step.
 */
class LoginStep1Fragment : BaseFragment() {

    /**
     * Implemented by the host activity; onAttach picks it up.
     */
    interface NewLoginListener : BaseLoadingListener {
        fun onGoToLoginStep2(prefix: String, phoneNumberWithPrefix: String)
        fun onGoToFaq()
    }

    private var listener: NewLoginListener? = null
    private lateinit var prefixText: TextView
    private lateinit var phoneNumberEdit: EditText
    private lateinit var errorText: TextView

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that doesn't implement the interface leaves listener null; continue and the FAQ
        // link then do nothing beyond validating.
        if (context is NewLoginListener) listener = context
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_login_step1, container, false)
        prefixText = view.findViewById<TextView>(R.id.prefixTxt)!!
        phoneNumberEdit = view.findViewById<EditText>(R.id.phoneNumberEdt)!!
        errorText = view.findViewById<TextView>(R.id.errorText)!!
        // A country picked earlier in this flow wins over the one of the device's locale.
        val selected = SharedPreferenceManager.get().getString(TMP_COUNTRY_CODE_SELECTED, "")
        // A missing or empty stored value falls back to the code for the device's country.
        prefixText.text = if (selected.isNullOrEmpty()) WidgetUtil.getCountryCodeFromIsoCode(activity) else selected
        prefixText.setOnClickListener {
            // The result comes back to this fragment's onActivityResult under SELECT_COUNTRY_CODE.
            startActivityForResult(Intent(activity, SelectCountryCodeActivity::class.java), SELECT_COUNTRY_CODE)
        }
        view.findViewById<Toolbar>(R.id.toolbar)!!.setNavigationOnClickListener { activity?.onBackPressed() }
        view.findViewById<View>(R.id.solveAProblemTv)!!.setOnClickListener { listener?.onGoToFaq() }
        view.findViewById<View>(R.id.continueBtn)!!.setOnClickListener { proceed() }
        return view
    }

    /**
     * Prefix and trimmed number are joined as they are: prefix "+39" with " 345 " typed gives
     * "+39345". An empty number is caught before the library check. Only a number that passes both
     * checks reaches the listener, and the error is cleared first.
     */
    private fun proceed() {
        val prefix = prefixText.text.toString()
        val number = phoneNumberEdit.text.toString().trim()
        val phoneNumberWithPrefix = prefix + number
        when {
            number.isEmpty() -> setError(getString(R.string.empty_number))
            !FormatUtil.phoneNumberValidWithPhoneNumLib(phoneNumberWithPrefix, prefix, activity) ->
                setError(getString(R.string.phone_number_invalid))
            else -> {
                setError(null)
                listener?.onGoToLoginStep2(prefix, phoneNumberWithPrefix)
            }
        }
    }

    /**
     * null hides the error line; any text shows it.
     */
    private fun setError(error: String?) {
        errorText.text = error ?: ""
        errorText.visibility = if (error == null) View.GONE else View.VISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, another request code or a result without the extra all leave the
        // prefix as it was.
        if (requestCode == SELECT_COUNTRY_CODE && resultCode == Activity.RESULT_OK) {
            data?.getStringExtra(TMP_COUNTRY_CODE_SELECTED)?.let { prefixText.text = it }
        }
    }

    companion object {
        /**
         * Request code matched in onActivityResult.
         */
        private const val SELECT_COUNTRY_CODE = 64
        /**
         * Used both as the preference key read in onCreateView and as the name of the result
         * extra.
         */
        private const val TMP_COUNTRY_CODE_SELECTED = "TMP_COUNTRY_CODE_SELECTED"

        @JvmStatic
        fun newInstance(hasNfc: Boolean) = LoginStep1Fragment().apply {
            arguments = Bundle().apply { putBoolean("HAS_NFC_KEY", hasNfc) }
        }
    }
}
