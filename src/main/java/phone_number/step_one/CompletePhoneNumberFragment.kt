/*
 * Collects a phone number and the user's consent, checks whether the server wants a reCAPTCHA, and
 * hands the number to the view model for confirmation. The prefix text and the trimmed number
 * field are joined into one string. refreshButtonState validates that string on every edit, so the
 * confirm button enables only with a valid number and the privacy switch on. A confirm tap asks
 * SmartVendingClient for the reCAPTCHA status; when it is active, RecaptchaHelper fetches a token
 * first, then checkConnectionAndProceed calls confirmPhoneNumber. The view model answers through
 * observed events that navigate to PIN verification, show an error, or pass a challenge to the
 * host activity.
 */
package phone_number.step_one

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.binaryfork.spanny.Spanny
import com.google.android.recaptcha.RecaptchaException
import com.renrafen.vending.R
import com.renrafen.vending.databinding.CompletePhoneNumberFragmentBinding
import com.renrafen.vending.model.dto.UserPrivacyAndTermsModel
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.ui.activity.BaseMvvmActivity
import com.renrafen.vending.ui.activity.PrivacyPolicyActivity
import com.renrafen.vending.ui.activity.SelectCountryCodeActivity
import com.renrafen.vending.ui.missing_data_request.CompleteProfileActivity
import com.renrafen.vending.ui.widget.custom.CustomTypefaceSpan
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.RecaptchaHelper
import com.renrafen.vending.util.ViewUtil
import com.renrafen.vending.util.WidgetUtil
import com.renrafen.vending.util.exceptions.UserNotFoundException
import com.renrafen.vending.util.hideKeyboard
import com.renrafen.vending.util.showKeyboard
import com.renrafen.vending.util.logger.EventsLog
import com.renrafen.vending.util.logger.LoggableEvents
import com.renrafen.vending.util.logger.logdatamodel.ReCaptchaData
import com.renrafen.vending.util.network.SmartVendingClient
import dagger.hilt.android.AndroidEntryPoint
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import java.util.Locale
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren

/**
 * Views exist only between onCreateView and onDestroyView, so everything that reads binding must
 * run inside that window.
 */
@AndroidEntryPoint(BaseMvvmFragment::class)
class CompletePhoneNumberFragment : Hilt_CompletePhoneNumberFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so the fragment holds no views after they
     * are destroyed.
     */
    private var _binding: CompletePhoneNumberFragmentBinding? = null
    /**
     * Throws NullPointerException if read while _binding is null, for example from a callback that
     * arrives after onDestroyView.
     */
    private val binding: CompletePhoneNumberFragmentBinding
        get() = _binding!!

    private val viewModel: CompletePhoneNumberViewModel by viewModels()

    /**
     * Runs RecaptchaHelper work on the IO dispatcher; onDestroyView cancels its children, but the
     * scope itself lasts as long as the fragment.
     */
    private val recaptchaScope = CoroutineScope(Dispatchers.IO)

    /**
     * Read fresh from the views on each access. Example: prefix "+44" and field " 7700900123 "
     * give Pair("+44", "+447700900123"); only the field is trimmed.
     */
    private val prefixAndPhoneNumberWithPrefix: Pair<String, String>
        get() {
            val prefix = binding.prefixTxt.text.toString()
            val phoneNumberOnly = binding.phoneNumberEdt.text.toString().trim()
            val phoneNumberWithPrefix = prefix + phoneNumberOnly
            return Pair(prefix, phoneNumberWithPrefix)
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = CompletePhoneNumberFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Bound to viewLifecycleOwner, so the observers stop when the view is destroyed rather than
     * when the fragment is.
     */
    private fun observeViewModel() {
        super.observeViewModel(viewModel)

        viewModel.confirmPinNavigation.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandledOrReturnNull()?.apply {
                // The event payload has three parts, and navigation needs the second and third.
                // The prefix and full number are read from the fields when the event arrives, not
                // when the request was sent.
                if (second != null && third != null) {
                    val loginUserData = prefixAndPhoneNumberWithPrefix
                    val directions = CompletePhoneNumberFragmentDirections.verifiyPhoneNumber(
                        first, second, loginUserData.first, loginUserData.second, third!!
                    )
                    findNavController().navigate(directions)
                }
            }
        }

        viewModel.serviceUnavailable.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandledOrReturnNull()?.apply {
                showServiceUnavailableFullscreenAlert()
            }
        }

        // Receives a plain message rather than an event; a null or empty message hides the error
        // text.
        viewModel.setError.observe(viewLifecycleOwner) { message ->
            setError(message)
        }

        viewModel.onGoToRecaptchaChallenge.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandledOrReturnNull()?.let {
                // The challenge is shown by the host, CompleteProfileActivity. A null action becomes
                // an empty string.
                if (requireActivity() is CompleteProfileActivity) {
                    (requireActivity() as CompleteProfileActivity).onGoToRecaptchaChallenge(
                        it.html,
                        it.action ?: "",
                        it.onSuccess,
                        it.onError,
                        it.onCancel
                    )
                }
            }
        }
    }

    /**
     * Null and empty both hide the view and blank its text, so no stale message stays behind the
     * GONE view.
     */
    private fun setError(text: String?) {
        if (!text.isNullOrEmpty()) {
            binding.errorText.visibility = View.VISIBLE
            binding.errorText.text = text
        } else {
            binding.errorText.visibility = View.GONE
            binding.errorText.text = ""
        }
    }

    /**
     * Listeners are attached before onOpen requests focus, so the focus listener applies the
     * primary border on open; the observers are registered last.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpUi()
        setUpListeners()
        onOpen()
        observeViewModel()
    }

    override fun onDestroyView() {
        // Pending reCAPTCHA work is cancelled before the binding is cleared, because its callbacks
        // read binding.phoneNumberEdt and would otherwise hit the null _binding.
        recaptchaScope.coroutineContext.cancelChildren()
        _binding = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Touch is switched off just before the country picker starts, so returning here switches
        // it back on. This also runs on every other resume.
        ViewUtil.enableDisableTouchInView(requireActivity(), true)
    }
    /** The prefix picked in SelectCountryCodeActivity (request 64) replaces the one shown. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 64 && resultCode == Activity.RESULT_OK) {
            data?.getStringExtra(SelectCountryCodeActivity.TMP_COUNTRY_CODE_SELECTED)?.let {
                binding.prefixTxt.text = it
                refreshButtonState()
            }
        }
    }

    private fun setUpUi() {
        setUpFlagImageAndPrefix()
    }
    /**
     * The prefix comes from WidgetUtil, while the flag is built from the device locale's country,
     * so the two can differ. Picking another prefix later changes only prefixTxt.
     */
    private fun setUpFlagImageAndPrefix() {
        binding.prefixTxt.text = WidgetUtil.getCountryCodeFromIsoCode(requireActivity())

        // Build the flag emoji from the two-letter ISO country code
        val languageCode = Locale.getDefault().country

        // Only a two-letter code can be turned into regional indicator symbols
        if (languageCode.isNotEmpty() && languageCode.length == 2 && Character.isLetter(languageCode[0]) && Character.isLetter(
                languageCode[1]
            )
        ) {
            // Each letter is shifted from 'A' (0x41) onto the regional indicator block that starts
            // at U+1F1E6. Example: for "IT", 'I' is 0x49 - 0x41 + 0x1F1E6 = 0x1F1EE and 'T' is
            // 0x54 - 0x41 + 0x1F1E6 = 0x1F1F9; the pair renders as one flag.
            val firstChar = Character.codePointAt(languageCode, 0) - 0x41 + 0x1F1E6
            val secondChar = Character.codePointAt(languageCode, 1) - 0x41 + 0x1F1E6

            val flag =
                String(Character.toChars(firstChar)) + String(Character.toChars(secondChar))
            binding.flagImg.text = flag
        } else {
            // A country code that is empty, not two characters long, or contains a non-letter
            // falls back to this placeholder.
            binding.flagImg.text = "_"
        }
    }
    /**
     * With no intent extras, the whole activity is finished. With the IS_FROM_LOGIN extra set to
     * that same string, only this destination is popped. Any other combination of extras leaves
     * the press without effect.
     */
    private fun handleBackPress() {
        if (requireActivity().intent.extras != null) {
            if (requireActivity().intent.hasExtra("IS_FROM_LOGIN")) {
                if (requireActivity().intent.getStringExtra("IS_FROM_LOGIN")
                        .equals("IS_FROM_LOGIN")
                ) {
                    hideKeyboard(requireActivity())
                    findNavController().popBackStack()
                }
            }
        } else {
            hideKeyboard(requireActivity())
            requireActivity().finish()
        }

    }
    private fun setUpListeners() {

        binding.toolbar.setNavigationOnClickListener {
            handleBackPress()
        }

        // Both the switch and the number field call refreshButtonState, so the confirm button
        // tracks both inputs.
        binding.privacySwitch.setOnCheckedChangeListener { _, _ ->
            refreshButtonState()
        }

        // The prefix text and the flag open the same picker with request code 64, which
        // onActivityResult matches. Touch is switched off through ViewUtil until onResume switches
        // it back on.
        binding.prefixTxt.setOnClickListener(
            View.OnClickListener {
                ViewUtil.enableDisableTouchInView(requireActivity(), false)
                startActivityForResult(
                    Intent(
                        activity,
                        SelectCountryCodeActivity::class.java
                    ), 64
                )
            }
        )

        binding.flagImg.setOnClickListener(
            View.OnClickListener {
                ViewUtil.enableDisableTouchInView(requireActivity(), false)
                startActivityForResult(
                    Intent(
                        activity,
                        SelectCountryCodeActivity::class.java
                    ), 64
                )
            }
        )

        binding.phoneNumberEdt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Rechecks validity on every change, including pasted or deleted text.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
               refreshButtonState()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        binding.phoneNumberEdt.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                binding.phoneNumberContainer.setBackgroundResource(R.drawable.bordered_primary_with_white_bg)
            } else {
                binding.phoneNumberContainer.setBackgroundResource(R.drawable.bordered_grey_with_white_bg)
            }
        }

        // Without LinkMovementMethod, the ClickableSpan below would never receive taps; the
        // transparent highlight stops the tapped text from being tinted.
        binding.privacyTxt.movementMethod = LinkMovementMethod.getInstance()
        binding.privacyTxt.highlightColor = Color.TRANSPARENT
        val openPrivacySpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(requireContext(), PrivacyPolicyActivity::class.java)
                // The policy is opened for reading only; HAVE_TO_ACCEPT is passed as false.
                intent.putExtra("HAVE_TO_ACCEPT", false)
                startActivity(intent)
            }

            // Leaving this empty skips ClickableSpan's default link styling, so the colour and
            // underline come only from the spans attached in the Spanny call.
            override fun updateDrawState(ds: TextPaint) {
                // Do nothing
            }
        }
        val privacyPolicyFirstPart = getString(R.string.sign_up_first_privacy_policy_text)
        // The first text, followed by a space, stays plain; only the appended last part carries
        // the colour, underline, typeface and click spans.
        val privacyPolicySpannable = Spanny(
            "$privacyPolicyFirstPart "
        ).append(
            getString(R.string.sign_up_last_privacy_policy_text),
            ForegroundColorSpan(resources.getColor(it.evroza.xpay.R.color.colorPrimary)),
            UnderlineSpan(),
            CustomTypefaceSpan(R.font.gilroy_regular, context),
            openPrivacySpan
        )
        binding.privacyTxt.text = privacyPolicySpannable

        binding.confirmBtn.setOnClickListener(
            View.OnClickListener {
                // Prefix and number are captured at tap time, and the retry path in
                // checkCaptchaAndProceed reuses these captured values.
                val loginData = prefixAndPhoneNumberWithPrefix
                checkCaptchaAndProceed(loginData.second, loginData.first)
            }
        )
    }

    /**
     * The status is fetched on the io scheduler and handled on the main thread; then either a
     * token is validated or confirmation goes ahead directly. A failure shows a full-screen dialog
     * whose retry calls this method again with the same number and prefix.
     */
    private fun checkCaptchaAndProceed(phoneNumberWithPrefix: String, prefix: String) {
        val phoneUtil = PhoneNumberUtil.createInstance(context)
        // The prefix's first character is dropped before parsing, so "+44" becomes 44, which
        // libphonenumber maps to region "GB".
        val regionCode = phoneUtil.getRegionCodeForCountryCode(
            prefix
                .substring(1).toInt()
        )
        val disp = SmartVendingClient.getRecaptchaStatus(
            requireContext(),
            "SET_PHONE_NUMBER",
            false,
            regionCode,
            phoneNumberWithPrefix
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doOnSubscribe {
            }
            .doOnSuccess {
            }
            .doOnError {
            }
            .subscribe(
                {
                    // Only the exact string "ACTIVE" requires a token; an ACTIVE status with a
                    // null site key triggers neither branch.
                    if (it.status == "ACTIVE") {
                        // If the recaptcha is required -> we need to validate the recaptcha passing the apiKey of recaptcha
                        it.recaptchaSiteKey?.let { siteKey ->
                            validateCaptchaAndProceed(siteKey, it.recaptchaUrl)
                        }
                    } else {
                        // If the recaptcha is not required -> we don't need to validate the recaptcha
                        proceedWithoutValidation()
                    }
                },
                {
                    it.printStackTrace()
                    AlertDialogManager.showFullScreenErrorDialog(
                        requireActivity(),
                        R.string.generic_something_went_wrong_error,
                        getString(R.string.generic_temporary_error_retry),
                        R.string.generic_close,
                        null,
                        R.string.retry,
                        { checkCaptchaAndProceed(phoneNumberWithPrefix, prefix) }
                    )
                }
            )
        disposables.add(disp)
    }

    private fun proceedWithoutValidation() {
        checkConnectionAndProceed(null)
    }

    /**
     * Re-reads the prefix and number from the fields instead of taking them from the caller, so
     * edits made during the status check or token fetch are what get sent.
     */
    private fun checkConnectionAndProceed(
        recaptchaToken: String?,
        html: String? = null,
        action: String? = null
    ) {
        val resultPair = prefixAndPhoneNumberWithPrefix
        val prefix = resultPair.first
        val phoneNumberWithPrefix = resultPair.second
        val phoneUtil = PhoneNumberUtil.createInstance(requireContext())
        val regionCode = phoneUtil.getRegionCodeForCountryCode(
            prefix
                .substring(1).toInt()
        )
        // The fourth argument is always null here. The token, html and action come from
        // validateCaptchaAndProceed, or stay null on the path without reCAPTCHA.
        viewModel.confirmPhoneNumber(
            requireContext(),
            phoneNumberWithPrefix,
            regionCode,
            null,
            recaptchaToken,
            html,
            action
        )
    }

    /**
     * html carries the status response's recaptchaUrl through to confirmPhoneNumber. Loading is
     * shown only when the host is a BaseMvvmActivity, and both callbacks hide it again.
     */
    private fun validateCaptchaAndProceed(apiKey: String, html: String? = null) {
        if (requireActivity() is BaseMvvmActivity) (requireActivity() as BaseMvvmActivity).showLoading(
            true
        )
        RecaptchaHelper.validateRecaptchaAndProceed(
            recaptchaScope,
            apiKey,
            RecaptchaHelper.Actions.SET_PHONE_NUMBER,
            requireActivity().application,
            {
                if (requireActivity() is BaseMvvmActivity) (requireActivity() as BaseMvvmActivity).showLoading(
                    false
                )
                // The action string matches the one sent to getRecaptchaStatus.
                checkConnectionAndProceed(it, html, "SET_PHONE_NUMBER")

                // Logged after the view model call, with the trimmed number as it stands at that
                // moment.
                EventsLog.logEvent(
                    LoggableEvents.Events.RECAPTCHA_SUCCESS,
                    ReCaptchaData(
                        null,
                        binding.phoneNumberEdt.text.toString().trim()
                    )
                )
            },
            {
                if (requireActivity() is BaseMvvmActivity) (requireActivity() as BaseMvvmActivity).showLoading(
                    false
                )

                // For a RecaptchaException, both its code and message go into the log; any other
                // Throwable contributes only its message.
                if (it is RecaptchaException) {
                    val errorCode = it.errorCode
                    val error = "Error: " + it.errorCode + " " + it.errorMessage
                    Log.e("SignUpStep1Fragment", error)

                    EventsLog.logEvent(
                        LoggableEvents.Events.RECAPTCHA_ERROR,
                        ReCaptchaData(
                            error,
                            binding.phoneNumberEdt.text.toString().trim()
                        )
                    )

                } else {
                    val error = "Error: " + it.message
                    Log.e("SignUpStep1Fragment", error)
                    EventsLog.logEvent(
                        LoggableEvents.Events.RECAPTCHA_ERROR,
                        ReCaptchaData(
                            it.message,
                            binding.phoneNumberEdt.text.toString().trim()
                        )
                    )
                }

                // Retry repeats only the token fetch with the same site key and url, not the
                // status check.
                AlertDialogManager.showFullScreenErrorDialog(
                    requireActivity(),
                    R.string.generic_something_went_wrong_error,
                    getString(R.string.generic_temporary_error_retry),
                    R.string.generic_close,
                    null,
                    R.string.retry,
                    { validateCaptchaAndProceed(apiKey, html) }
                )
            }
        )
    }

    @Throws(UserNotFoundException::class)
    private fun genereateUserPrivacyForRequest(isChecked: Boolean): UserPrivacyAndTermsModel {
        val user = UserPrivacyAndTermsModel()
        // use closes the Realm instance when the block ends, even if a DAO call throws.
        Realm.getDefaultInstance().use { realm ->
            UserDAO.getUser(realm)
            val appPrivacy = PrivacyAndTermsDAO.getAppPrivacyAndTerms(realm)

            user.isLegalContentAccepted = isChecked
            user.isPersonalDataTransfer = appPrivacy.personalDataTransfer
            user.isPromotionalCommunication = appPrivacy.promotionalCommunication
            user.isPromotionalNoProfilingCommunication =
                appPrivacy.promotionalNoProfilingCommunication
            user.isPersonalDataElaboration = appPrivacy.personalDataElaboration
        }
        return user
    }

    private fun refreshButtonState() {
        val phoneNumberWithPrefix = binding.prefixTxt.text.toString() + binding.phoneNumberEdt.text.toString().trim()
        // Example: prefix "+44" and field "7700900123" give "+447700900123", which is checked by
        // FormatUtil against that prefix; the button enables only if this passes and the privacy
        // switch is on.
        val phoneNumberValid = FormatUtil.phoneNumberValidWithPhoneNumLib(
            phoneNumberWithPrefix,
            binding.prefixTxt.text.toString(),
            requireActivity()
        )
        val state = phoneNumberValid && binding.privacySwitch.isChecked
        binding.confirmBtn.isEnabled = state
    }
    /**
     * Focuses the number field and makes it select all of its text on focus; the keyboard opens
     * only when the field is empty or blank.
     */
    private fun onOpen() {
        binding.phoneNumberEdt.requestFocus()
        binding.phoneNumberEdt.setSelectAllOnFocus(true)
        if (binding.phoneNumberEdt.text.isNullOrBlank()) {
            showKeyboard(requireActivity())
        }
    }
}
