/*
 * Runs the second step of phone number verification, where the user types the PIN sent by SMS,
 * confirms it, or asks for a new one. The fragment inflates its binding, starts a resend countdown
 * from the navigation argument timeout, wires up listeners and then observes view model LiveData
 * that drives the timer label, errors, navigation and UserDAO updates. A request for a new PIN
 * first asks SmartVendingClient whether reCAPTCHA is active. If it is, a token comes from
 * RecaptchaHelper before requestNewPinCode is called; otherwise requestNewPinCode is called with a
 * null token.
 */
package phone_number.step_two

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.google.android.recaptcha.RecaptchaException
import com.renrafen.vending.R
import com.renrafen.vending.databinding.CompletePhoneNumberVerificationFragmentBinding
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.ui.activity.BaseMvvmActivity
import com.renrafen.vending.ui.base.BasePrefillMvvmFragment
import com.renrafen.vending.ui.missing_data_request.CompleteProfileActivity
import com.renrafen.vending.ui.update_user_pin_code.UpdateUserPinActivity
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.RecaptchaHelper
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

@AndroidEntryPoint(BasePrefillMvvmFragment::class)
class CompletePhoneNumberVerificationFragment : Hilt_CompletePhoneNumberVerificationFragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView, so the binding getter throws if it is used
     * outside that window.
     */
    private var _binding: CompletePhoneNumberVerificationFragmentBinding? = null
    /**
     * Assigned only in setUpCountDown, and only when a timeout argument is present.
     */
    private lateinit var countDownTimer: CountDownTimer
    private val binding get() = _binding!!

    /**
     * Hands the PIN field to the base class through this override, so it may be called only while
     * the binding exists.
     */
    override fun getPinPrefillEdit(): EditText? = binding.pinEdt

    private val viewModel: CompletePhoneNumberVerificationViewModel by viewModels()
    private val args: CompletePhoneNumberVerificationFragmentArgs by navArgs()

    /**
     * Copied from the navigation argument; a null value means no countdown timer is created.
     */
    private var smsGetTimeOut: Long? = null

    /**
     * Calling onFinish after cancel runs the timer's finish handling at once, because cancel alone
     * does not call it. The isInitialized guard covers the case where no timeout argument was
     * given.
     */
    override fun onDetach() {
        super.onDetach()
        if (::countDownTimer.isInitialized) {
            countDownTimer.cancel()
            countDownTimer.onFinish()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        _binding = CompletePhoneNumberVerificationFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * The countdown is set up first, so the resend label already has its initial clickability when
     * setUpListeners checks it; the observers are attached after that.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpCountDown()
        setUpListeners()
        setUpUi()
        observeViewModel()
        onOpen()
    }

    private fun observeViewModel() {
        super.observeViewModel(viewModel)

        viewModel.run {
            // Each emission is destructured into text, colour and clickability, and all three are
            // applied to the resend label together.
            timerLayoutInfo.observe(viewLifecycleOwner) { (text, textColor, textIsClickable) ->
                binding.sendNewPinTxt.setText(text)
                binding.sendNewPinTxt.setTextColor(textColor)
                binding.sendNewPinTxt.isClickable = textIsClickable
            }

            setError.observe(viewLifecycleOwner) {
                setError(it)
            }

            serviceUnavailable.observe(viewLifecycleOwner) {
                showServiceUnavailableFullscreenAlert()
            }

            // Acts only when getContentIfNotHandledOrReturnNull returns content, so the captcha
            // check does not run again when the same event is delivered a second time.
            retryOnCaptchaFailure.observe(viewLifecycleOwner){
                if (it.getContentIfNotHandledOrReturnNull() != null){
                    checkCaptchaAndProceed(args.phoneWithPrefix, args.prefix)
                }
            }

            updateUserDAO.observe(viewLifecycleOwner) {
                // The region comes from the prefix without its first character; for example "+39"
                // gives "39", then 39, then "IT". A prefix that is not numeric after its first
                // character throws NumberFormatException.
                val phoneUtil = PhoneNumberUtil.createInstance(requireContext())
                // Saves the phone number together with whatever PIN text is in the field when this
                // emission arrives.
                UserDAO.updatePhoneNumber(args.phoneWithPrefix, binding.pinEdt.text.toString())
                UserDAO.updateUserCountryIsoCode(
                    phoneUtil.getRegionCodeForCountryCode(
                        args.prefix.substring(
                            1,
                            args.prefix.length
                        ).toInt()
                    )
                )
            }

            timerColor.observe(viewLifecycleOwner) {
                binding.sendNewPinTxt.setTextColor(it)
            }

            // Starts the timer that setUpCountDown or a previous start left in this field.
            notifyCountDownTimerStart.observe(viewLifecycleOwner) {
                countDownTimer.start()
            }

            // Cancels the timer and then calls onFinish by hand, so the label switches to its
            // finished state immediately.
            notifyCountDownTimerStop.observe(viewLifecycleOwner) {
                countDownTimer.run {
                    cancel()
                    onFinish()
                }
            }

            closeNavigation.observe(viewLifecycleOwner) {
                countDownTimer.run {
                    cancel()
                    onFinish()
                }
                // The timer is stopped before the host activity is finished, so no ticks arrive
                // during teardown.
                requireActivity().finish()
            }

            changePinCode.observe(viewLifecycleOwner) {
                if (it.getContentIfNotHandledOrReturnNull() != null) {
                    val intent = Intent(requireContext(), UpdateUserPinActivity::class.java)
                    // Passes the disableBackNavigation flag and request code 1.
                    intent.putExtra("disableBackNavigation", true)
                    startActivityForResult(intent, 1)
                }
            }

            proceedWithCompleteProfile.observe(viewLifecycleOwner) {
                countDownTimer.run {
                    cancel()
                    onFinish()
                }
                // Stops the timer before navigating away, so it does not keep updating this
                // screen's label.
                findNavController().navigate(CompletePhoneNumberVerificationFragmentDirections.completeProfile())
            }

            onGoToRecaptchaChallenge.observe(viewLifecycleOwner) {
                // Acts only when the event still has unhandled content; a null action is passed on
                // as an empty string.
                it.getContentIfNotHandledOrReturnNull()?.let { recaptchaChallengeModel ->
                    val currentActivity = requireActivity()
                    // The challenge is shown by the host, CompleteProfileActivity.
                    if (currentActivity is CompleteProfileActivity) {
                        currentActivity.onGoToRecaptchaChallenge(
                            recaptchaChallengeModel.html,
                            recaptchaChallengeModel.action ?: "",
                            recaptchaChallengeModel.onSuccess,
                            recaptchaChallengeModel.onError,
                            recaptchaChallengeModel.onCancel
                        )
                    }
                }
            }
        }
    }

    private fun setUpUi() {
        // The subtitle resource is a format string that receives the full phone number with its
        // prefix.
        binding.pageSubheaderText.text =
            getString(R.string.pincode_signup_subtitle).format(args.phoneWithPrefix)
    }

    private fun setUpCountDown() {
        smsGetTimeOut = args.smsGetTimeout
        smsGetTimeOut?.let {
            // The view model builds the timer from the timeout, and it is started immediately.
            countDownTimer = viewModel.countDownForNewPin(requireContext(), it)
            countDownTimer.start()
        }
    }

    private fun setUpListeners() {
        binding.apply {
            toolbar.setNavigationOnClickListener {
                findNavController().popBackStack()
            }
            // Checked only once, here. If the label is not clickable at setup, no resend listener
            // is ever attached.
            if (sendNewPinTxt.isClickable) {
                sendNewPinTxt.setOnClickListener {
                    checkCaptchaAndProceed(args.phoneWithPrefix, args.prefix)
                }
            }

            confirmBtn.setOnClickListener {
                viewModel.confirmPhoneNumber(
                    requireContext(),
                    pinEdt.text.toString(),
                    args.phoneWithPrefix
                )
            }

            pinEdt.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // When exactly six characters are present, the keyboard is hidden and focus is
                    // cleared. The button state is refreshed on every change, whatever the length.
                    if (s?.length == 6) {
                        hideKeyboard(requireActivity())
                        pinEdt.clearFocus()
                    }
                    refreshButtonState()
                }

                override fun afterTextChanged(s: Editable?) {}

            })
        }
    }

    private fun checkCaptchaAndProceed(phoneNumberWithPrefix: String, prefix: String) {
        // The region code is derived the same way as in the updateUserDAO observer, by dropping
        // the first character of the prefix.
        val phoneUtil = PhoneNumberUtil.createInstance(context)
        val countryCode = phoneUtil.getRegionCodeForCountryCode(prefix.substring(1).toInt())
        // The subscription is added to disposables, so its lifetime follows that container. The
        // network call runs on io and the result is delivered on the main thread.
        disposables.add(
            SmartVendingClient.getRecaptchaStatus(
                requireContext(),
                "SET_PHONE_NUMBER",
                false,
                countryCode,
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
                        // With an ACTIVE status and a site key, the token flow runs. With ACTIVE
                        // but a null site key, nothing happens. Any other status requests the PIN
                        // without a token.
                        if (it.status == "ACTIVE") {
                            it.recaptchaSiteKey?.let { recaptchaSiteKey ->
                                validateCaptchaAndProceed(
                                    recaptchaSiteKey,
                                    it.recaptchaUrl
                                )
                            }
                        } else {
                            proceedWithoutValidation()
                        }
                    },
                    { throwable ->
                        throwable.printStackTrace()
                        // On failure, a full-screen dialog is shown whose retry button runs the
                        // whole status check again with the same arguments.
                        AlertDialogManager.showFullScreenErrorDialog(
                            requireActivity(),
                            R.string.generic_something_went_wrong_error,
                            getString(R.string.generic_temporary_error_retry),
                            R.string.generic_close,
                            null,
                            R.string.retry,
                            {
                                checkCaptchaAndProceed(
                                    phoneNumberWithPrefix,
                                    prefix
                                )
                            }
                        )
                    }
                )
        )
    }

    private fun proceedWithoutValidation() {
        // A null token tells requestNewPinCode that no captcha was solved.
        checkConnectionAndProceed(null)
    }

    private fun checkConnectionAndProceed(
        recaptchaToken: String?,
        html: String? = null,
        action: String? = null,
    ) {
        // The region is recomputed from the navigation argument prefix; for example "+44" gives
        // 44, then "GB".
        val phoneUtil = PhoneNumberUtil.createInstance(requireContext())
        val countryCode =
            phoneUtil.getRegionCodeForCountryCode(args.prefix.substring(1, args.prefix.length).toInt())
        // The token, html and action are passed through unchanged; html and action are null unless
        // they came from the captcha path.
        viewModel.requestNewPinCode(
            requireContext(), countryCode, args.phoneWithPrefix, recaptchaToken, html, action
        )
    }

    private fun validateCaptchaAndProceed(
        recaptchaSiteKey: String,
        html: String? = null,
    ) {
        (requireActivity() as? BaseMvvmActivity)?.showLoading(true)
        // The scope combines lifecycleScope's context with the IO dispatcher, so the work is
        // cancelled with the lifecycle. On success, the loading indicator is hidden and the token
        // is sent with the fixed SET_PHONE_NUMBER action before the success event is logged.
        RecaptchaHelper.validateRecaptchaAndProceed(
            CoroutineScope(lifecycleScope.coroutineContext + Dispatchers.IO),
            recaptchaSiteKey,
            RecaptchaHelper.Actions.SET_PHONE_NUMBER,
            requireActivity().application,
            {
                (requireActivity() as? BaseMvvmActivity)?.showLoading(false)
                checkConnectionAndProceed(
                    it,
                    html,
                    "SET_PHONE_NUMBER"
                )
                EventsLog.logEvent(
                    LoggableEvents.Events.RECAPTCHA_SUCCESS,
                    ReCaptchaData(null, args.phoneWithPrefix)
                )
            }, {
                (requireActivity() as? BaseMvvmActivity)?.showLoading(false)
                // A RecaptchaException provides errorCode and errorMessage; for any other
                // throwable, only its message is logged.
                if (it is RecaptchaException) {
                    Log.e(
                        "SignUpStep1Fragment",
                        "Error: ${it.errorCode} ${it.errorMessage}"
                    )
                    EventsLog.logEvent(
                        LoggableEvents.Events.RECAPTCHA_ERROR,
                        ReCaptchaData(
                            "Error: ${it.errorCode} ${it.errorMessage}",
                            args.phoneWithPrefix
                        )
                    )
                } else {
                    Log.e("SignUpStep1Fragment", "Error: ${it.message}")
                    EventsLog.logEvent(
                        LoggableEvents.Events.RECAPTCHA_ERROR,
                        ReCaptchaData(it.message, args.phoneWithPrefix)
                    )
                }
                // The retry button repeats validation with the same site key and html and does not
                // ask for a fresh status.
                AlertDialogManager.showFullScreenErrorDialog(
                    requireActivity(),
                    R.string.generic_something_went_wrong_error,
                    getString(R.string.generic_temporary_error_retry),
                    R.string.generic_close,
                    null,
                    R.string.retry,
                    {
                        validateCaptchaAndProceed(recaptchaSiteKey, html)
                    })
            })
    }

    /**
     * Select-all-on-focus is set after requestFocus. The keyboard is shown only when the field is
     * blank, so prefilled text does not bring it up.
     */
    private fun onOpen() {
        binding.pinEdt.apply {
            requestFocus()
            setSelectAllOnFocus(true)
        }
        if (binding.pinEdt.text.isNullOrBlank()) {
            showKeyboard(requireActivity())
        }
    }

    /**
     * Null and empty values both hide the error text. Only the non-empty branch changes the PIN
     * field background.
     */
    private fun setError(error: String?) {
        if (error.isNullOrEmpty()) {
            binding.errorText.visibility = View.GONE
            binding.errorText.text = ""
        } else {
            binding.errorText.visibility = View.VISIBLE
            binding.errorText.text = error
            binding.pinEdt.setBackgroundResource(R.drawable.bordered_error_bg)
        }
    }

    private fun refreshButtonState() {
        // The confirm button is enabled only while FormatUtil accepts the current PIN text; it is
        // called on every text change.
        binding.confirmBtn.isEnabled =
            FormatUtil.validateVerificationCode(binding.pinEdt.text.toString())
    }

}
