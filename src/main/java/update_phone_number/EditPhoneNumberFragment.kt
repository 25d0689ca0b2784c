/*
 * Lets a logged-in user enter a new phone number. The prefix is picked in
 * SelectCountryCodeActivity. updatePhoneNumber validates the prefix plus the digits and posts them
 * to the server, and a successful answer opens the confirmation screen from LoginActivity. Both
 * child screens report back through onActivityResult, told apart by their request codes. Only a
 * confirmed number pops this screen off the navigation stack.
 */
package update_phone_number

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import com.renrafen.vending.R
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.ui.activity.SelectCountryCodeActivity
import com.renrafen.vending.ui.fragment.BaseFragment
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.WidgetUtil
import com.renrafen.vending.util.network.SmartVendingClient
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import login_activity.LoginActivity

/**
 * The profile's "change phone number": the new number is sent to the server, which sends it a
 * PIN; the sign-up PIN screen confirms it, and this screen closes.
 */
class EditPhoneNumberFragment : BaseFragment() {

    private lateinit var prefixText: TextView
    private lateinit var phoneNumberEdit: EditText
    private lateinit var errorText: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_edit_phone_number, container, false)
        prefixText = view.findViewById<TextView>(R.id.prefixTxt)!!
        phoneNumberEdit = view.findViewById<EditText>(R.id.phoneNumberEdt)!!
        errorText = view.findViewById<TextView>(R.id.errorText)!!
        // Starts with the prefix WidgetUtil derives from the activity. A country chosen later
        // replaces it in onActivityResult.
        prefixText.text = WidgetUtil.getCountryCodeFromIsoCode(activity)
        prefixText.setOnClickListener {
            startActivityForResult(Intent(activity, SelectCountryCodeActivity::class.java), SELECT_COUNTRY_CODE)
        }
        view.findViewById<Toolbar>(R.id.toolbar)!!.setNavigationOnClickListener { activity?.onBackPressed() }
        view.findViewById<View>(R.id.continueBtn)!!.setOnClickListener { updatePhoneNumber() }
        return view
    }

    private fun setError(error: String?) {
        errorText.text = error ?: ""
        // Only null hides the text. An empty string leaves it visible but blank.
        errorText.visibility = if (error == null) View.GONE else View.VISIBLE
    }

    private fun updatePhoneNumber() {
        val prefix = prefixText.text.toString()
        // The digits are trimmed and appended to the prefix: "+39" and " 3331234567 " give
        // "+393331234567".
        val phoneNumberWithPrefix = prefix + phoneNumberEdit.text.toString().trim()
        if (!FormatUtil.phoneNumberValidWithPhoneNumLib(phoneNumberWithPrefix, prefix, activity)) {
            setError(getString(R.string.phone_number_invalid))
            return
        }
        setError(null)
        // Region code as in the PIN screen: "+39" gives 39 and then "IT". The prefix must be '+'
        // followed by digits, or toInt throws.
        val userId = UserDAO.getUserId()
        val countryIsoCode = PhoneNumberUtil.createInstance(requireContext())
            .getRegionCodeForCountryCode(prefix.substring(1).toInt())
        disposables.add(
            SmartVendingClient.updatePhoneNumber(
                requireContext(), userId, phoneNumberWithPrefix, countryIsoCode, null,
                UserDAO.getOAuthTokens()["accessToken"], null, false
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // A "ko" answer shows the server message with its error code and stays on this
                    // screen. Any other answer opens the PIN confirmation for the same prefix,
                    // number and user.
                    if (it.result == "ko") {
                        setError(it.message + " [${getString(R.string.error_code_text)} ${it.errorCode}]")
                    } else {
                        startActivityForResult(
                            LoginActivity.getConfirmPhoneIntent(requireActivity(), prefix, phoneNumberWithPrefix, userId),
                            CONFIRM_PHONE_NUMBER
                        )
                    }
                }, { showFullScreenGenericError() })
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled selection or confirmation, or a selection result without the extra, changes
        // nothing.
        if (requestCode == SELECT_COUNTRY_CODE && resultCode == Activity.RESULT_OK) {
            data?.getStringExtra(SelectCountryCodeActivity.TMP_COUNTRY_CODE_SELECTED)?.let { prefixText.text = it }
        } else if (requestCode == CONFIRM_PHONE_NUMBER && resultCode == Activity.RESULT_OK) {
            findNavController().popBackStack()
        }
    }

    companion object {
        /**
         * Request codes that tell the two results apart in onActivityResult.
         */
        private const val SELECT_COUNTRY_CODE = 64
        private const val CONFIRM_PHONE_NUMBER = 65
    }
}
