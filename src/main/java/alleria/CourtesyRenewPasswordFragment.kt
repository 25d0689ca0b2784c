/*
 * Shows the screen that follows sending a renewal code, where the user can go back, open a mail
 * app, resend the code or ask for it by SMS, and counts each of these taps in a tracking object
 * that is reported in onStop. Resend taps call the view model, which answers through LiveData
 * events observed here. A sent confirmation closes the activity, errors open dialogs whose retry
 * repeats the resend with the current forceSendSms value, and a captcha event runs reCAPTCHA
 * before requesting the PIN code. The binding lives only between onCreateView and onDestroyView,
 * so listeners and observers are bound to the view lifecycle. Input comes from the fragment
 * arguments "maskedMail", "smsMessage", "phoneNumber" and "prefix".
 */
package alleria

import android.app.Activity
import android.content.Intent
import android.content.pm.LabeledIntent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.binaryfork.spanny.Spanny
import com.google.android.recaptcha.RecaptchaException
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.renrafen.vending.R
import com.renrafen.vending.ui.base.BaseFragment
import com.renrafen.vending.databinding.DialogAlertNewBinding
import com.renrafen.vending.databinding.FragmentCourtesyRenewPasswordBinding
import com.renrafen.vending.manager.analytics.AnalyticsManager
import com.renrafen.vending.manager.error.ErrorManager
import com.renrafen.vending.manager.network.http.HttpManager
import com.renrafen.vending.manager.network.http.errors.ErrorCodes
import com.renrafen.vending.manager.network.http.errors.ErrorResponse
import com.renrafen.vending.ui.activity.BaseMvvmActivity
import com.renrafen.vending.ui.update_user_pin_code.UpdateUserPinActivity
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.widget.custom.CustomTypefaceSpan
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.util.RecaptchaHelper
import com.renrafen.vending.util.Screens
import com.renrafen.vending.util.adjustWidth
import com.renrafen.vending.util.logger.EventsLog
import com.renrafen.vending.util.logger.LoggableEvents
import com.renrafen.vending.util.logger.logdatamodel.ReCaptchaData
import dagger.hilt.android.AndroidEntryPoint
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import it.evroza.xpay.R as XpayR

/**
 * With an explicit base class, Hilt generates Hilt_CourtesyRenewPasswordFragment as a subclass of
 * BaseFragment, which is why the class extends that generated name; the host activity must also be
 * a Hilt entry point.
 */
@AndroidEntryPoint(BaseFragment::class)
class CourtesyRenewPasswordFragment : Hilt_CourtesyRenewPasswordFragment() {

    /**
     * Non-null only while the view exists; reading binding outside that window throws a
     * NullPointerException through the !! in the getter.
     */
    private var _binding: FragmentCourtesyRenewPasswordBinding? = null
    private val binding get() = _binding!!
    /**
     * viewModels() scopes the view model to this fragment, so it outlives configuration changes
     * but is not shared with the activity.
     */
    private val viewModel: CourtesyRenewPasswordViewModel by viewModels()

    /**
     * The shown code assigns only null, which means a plain resend, or true, which means the user
     * asked for SMS. Every resend and every error retry reads it, so a retry repeats the kind of
     * request last chosen.
     */
    private var forceSendSms: Boolean? = null

    /**
     * Holds the counters that the click listeners increment and that onStop reports.
     */
    private val courtesyTracking = Screens.CourtesyRenewPincode

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentCourtesyRenewPasswordBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Releasing the binding keeps the fragment from holding the old view hierarchy while it has no
     * view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs on every view creation, so a recreated view is tracked again.
        courtesyTracking.track()

        // The text is styled only when a masked address was passed; otherwise the layout's own
        // text stays. The address is formatted into the string, then both findAndSpan calls look
        // up that same substring, colouring it with the primary colour and giving it the semibold
        // font.
        if (!requireArguments().getString("maskedMail").isNullOrEmpty()) {
            binding.emailSentToText.text = Spanny(String.format(getString(R.string.email_sent_to_text_for_password_with_email), requireArguments().getString("maskedMail"))).findAndSpan(requireArguments().getString("maskedMail")) {
                ForegroundColorSpan(resources.getColor(XpayR.color.colorPrimary))
            }.findAndSpan(requireArguments().getString("maskedMail")) {
                CustomTypefaceSpan(R.font.gilroy_semi_bold, requireContext())
            }
        }
        setUpListeners()
        observeViewModel()
    }

    /**
     * Runs each time the fragment stops, not only when the screen is left, and reports the elapsed
     * time together with every counter kept in courtesyTracking.
     */
    override fun onStop() {
        super.onStop()

        courtesyTracking.trackTimeElapsedOnPage()
        courtesyTracking.trackSendPincodeBackCount()
        courtesyTracking.trackSendPincodeInsertCodeManuallyCount()
        courtesyTracking.trackSendPincodeSendAgainCount()
        courtesyTracking.trackSendPincodeOpenEmailCount()
        courtesyTracking.trackSendPincodeForceSmsCount()
    }

    private fun setUpListeners() {
        // Back and "insert manually" both just finish the host activity; they differ only in which
        // counter they increment.
        binding.toolbar.setNavigationOnClickListener {
            courtesyTracking.sendPincodeBackCount += 1
            requireActivity().finish()
        }

        binding.sendAgainButton.setOnClickListener {
            // Resetting the flag makes this a plain resend, and later error retries stay plain
            // until the SMS link is tapped again.
            forceSendSms = null
            courtesyTracking.sendPincodeSendAgainCount += 1
            viewModel.resendEmail(requireContext(), requireArguments(), forceSendSms)
            // Both resend actions log the same "phone" event.
            AnalyticsManager.getInstance(requireContext()).logFirebaseNewUnlockCodeRequested("phone")
        }

        binding.clickHereForceSms.setOnClickListener {
            courtesyTracking.sendPinCodeForceSmsCount += 1
            // When the arguments carry a warning text, the request is sent only from the dialog's
            // confirm button; cancel does nothing.
            if (!requireArguments().getString("smsMessage").isNullOrEmpty()) {
                // The flag is set only when the user confirms, so later error retries send with
                // true only after confirmation.
                AlertDialogManager.showFullScreenErrorDialog(
                    requireActivity() as Activity,
                    R.string.warning,
                    requireArguments().getString("smsMessage").toString(),
                    R.string.generic_confirm_button,
                    positiveButtonFunction = {
                        forceSendSms = true
                        viewModel.resendEmail(requireContext(), requireArguments(), true)
                    },
                    R.string.generic_cancel,
                    secondPositiveBtnCallback = { },
                    errorCode = null
                )
            } else {
                // With no warning text to show, the SMS request is sent at once.
                forceSendSms = true
                viewModel.resendEmail(requireContext(), requireArguments(), true)
            }
            // Logged on every tap, including when the user then cancels the dialog.
            AnalyticsManager.getInstance(requireContext()).logFirebaseNewUnlockCodeRequested("phone")
        }

        binding.openEmailAppBtn.setOnClickListener {
            courtesyTracking.sendPincodeOpenEmailCount += 1
            navigateToEmail()
        }

        binding.insertManuallyTv.setOnClickListener {
            courtesyTracking.sendPincodeInsertCodeManuallyCount += 1
            requireActivity().finish()
        }
    }

    private fun observeViewModel() {
        super.observeViewModel(viewModel)

        // Events whose getContentIfNotHandledOrReturnNull result is null are skipped; otherwise
        // the confirmation dialog is shown.
        viewModel.pinSent.observe(viewLifecycleOwner, Observer { it.getContentIfNotHandledOrReturnNull()?.apply { showPinSentPopup() } })

        // The payload is a pair: first is the title, falling back to a generic text when null, and
        // second is the message. The dialog cannot be cancelled and is closed only by its OK
        // button.
        viewModel.showUserError.observe(viewLifecycleOwner, Observer {
            it.getContentIfNotHandledOrReturnNull()?.apply {
                val dialogBinding = DialogAlertNewBinding.inflate(LayoutInflater.from(requireActivity()))

                val alertPrimaryBtn = dialogBinding.alertPrimaryBtn
                val alertTitleTxt = dialogBinding.alertTitleTxt
                val alertMessageTxt = dialogBinding.alertMessageTxt
                // show() returns the AlertDialog, so builder holds the shown dialog and is what
                // adjustWidth and dismiss act on.
                val builder = AlertDialog.Builder(requireContext())
                    .setCancelable(false)
                    .setView(dialogBinding.root).show()

                // The image is shown and the secondary button hidden, leaving OK as the only
                // action.
                dialogBinding.alertImg.visibility = View.VISIBLE
                dialogBinding.alertSecondaryBtn.visibility = View.GONE

                builder.adjustWidth(requireActivity() as Activity, 0.75f)

                if (first != null) alertTitleTxt.text = first else alertTitleTxt.text = getText(R.string.generic_something_went_wrong_error)

                alertMessageTxt.text = second

                alertPrimaryBtn.setText(R.string.ok)
                alertPrimaryBtn.setOnClickListener {
                    builder.dismiss()
                }
            }
        })

        // The payload is a triple of site key, phone number with prefix and an optional HTML body;
        // a null payload is ignored by the ?.let.
        viewModel.validateCaptchaAndProceed.observe(viewLifecycleOwner) {
            it.getContentIfNotHandledOrReturnNull().apply {
                this?.let {
                    validateCaptchaAndProceed(it.first, it.second, it.third)
                }
            }
        }

        // An HTTP 400 whose body parses to an ErrorResponse with error_description equal to
        // INVALID_PHONE_NUMBER shows a fixed message with code 1016 and offers no retry. Every
        // other Exception goes to ErrorManager.checkErrorMessage with tag "GET_NEW_PIN" and a
        // retry action that repeats the resend.
        viewModel.handleError.observe(viewLifecycleOwner, Observer { it.getContentIfNotHandledOrReturnNull()?.apply {
            if (this is Exception) {
                if(this is retrofit2.HttpException) {
                    // Agarrar error get new PIN
                    val errorBody = this.response()?.errorBody()?.string()
                    if (errorBody != null) {
                        if (this.code() == 400) {
                            this.printStackTrace()
                            val gson = Gson()
                            val response = try {
                                // A malformed body is caught as JsonParseException and becomes
                                // null, so it falls through to the generic handling below.
                                gson.fromJson(errorBody, ErrorResponse::class.java)
                            } catch (parseException: JsonParseException) {
                                null
                            }
                            // A null response, from an unparsable body or from Gson returning null
                            // for empty text, never matches and goes to ErrorManager.
                            if (response?.error_description == ErrorCodes.INVALID_PHONE_NUMBER.toString()) {
                                // The message is built by concatenation; for example, strings
                                // "Invalid number" and "Code" give "Invalid number. [Code 1016]".
                                setError(
                                    getString(R.string.fake_num_registration_error) + ". [" + getString(
                                        R.string.error_code_text
                                    ) + " 1016]"
                                )
                            } else {
                                ErrorManager.checkErrorMessage(this, requireActivity(), "GET_NEW_PIN", action = {
                                    viewModel.resendEmail(requireContext(), requireArguments(), forceSendSms)
                                })
                            }
                        } else {
                            ErrorManager.checkErrorMessage(this, requireActivity(), "GET_NEW_PIN", action = {
                            viewModel.resendEmail(
                                requireContext(),
                                requireArguments(),
                                forceSendSms
                            )
                            })
                        }
                    } else {
                        ErrorManager.checkErrorMessage(this, requireActivity(), "GET_NEW_PIN", action = {
                            viewModel.resendEmail(requireContext(), requireArguments(), forceSendSms)
                        })
                    }
                } else {
                    ErrorManager.checkErrorMessage(this, requireActivity(), "GET_NEW_PIN", action = {
                        viewModel.resendEmail(requireContext(), requireArguments(), forceSendSms)
                    })
                }
            } else {
                if(this is Exception) {
                    if(this is retrofit2.HttpException) {
                        if (this.response()?.errorBody()?.string() != null) {
                            if (this.code() == 400) {
                                this.printStackTrace()
                                val gson = Gson()
                                val response =
                                    gson.fromJson(
                                        this.response()?.errorBody()?.string(),
                                        ErrorResponse::class.java
                                    )
                                if (response?.error_description == ErrorCodes.INVALID_PHONE_NUMBER.toString()) {
                                    setError(
                                        getString(R.string.fake_num_registration_error) + ". [" + getString(
                                            R.string.error_code_text
                                        ) + " 1016]"
                                    )
                                } else {
                                    ErrorManager.checkErrorMessage(this, requireActivity(), "GET_NEW_PIN", action = {
                                        viewModel.resendEmail(
                                            requireContext(),
                                            requireArguments(),
                                            forceSendSms
                                        )
                                    })
                                }
                            } else {
                                ErrorManager.checkErrorMessage(this, requireActivity(), "GET_NEW_PIN", action = {
                                    viewModel.resendEmail(
                                        requireContext(),
                                        requireArguments(),
                                        forceSendSms
                                    )
                                })
                            }
                        } else {
                            ErrorManager.checkErrorMessage(this, requireActivity(), "GET_NEW_PIN", action = {
                                viewModel.resendEmail(
                                    requireContext(),
                                    requireArguments(),
                                    forceSendSms
                                )
                            })
                        }
                    } else {
                        ErrorManager.checkErrorMessage(this, requireActivity(), "GET_NEW_PIN", action = {
                            viewModel.resendEmail(
                                requireContext(),
                                requireArguments(),
                                forceSendSms
                            )
                        })
                    }
                } else {
                    // Reached for a payload that is not an Exception: a generic server error
                    // dialog with code 1000 and no retry action.
                    AlertDialogManager.showFullScreenErrorDialog(
                        requireActivity(),
                        R.string.server_generic_error_title,
                        getString(R.string.server_generic_error_desc),
                        errorCode = "1000"
                    )
                }
            }
        }
        })

        // The challenge is forwarded only when the host is UpdateUserPinActivity; under any other
        // activity the event is dropped. A null action is passed as an empty string, while the
        // HTML and the three callbacks are passed through unchanged from the view model.
        viewModel.onGoToRecaptchaChallenge.observe(viewLifecycleOwner) {
            it.getContentIfNotHandledOrReturnNull()?.apply {
                if (requireActivity() is UpdateUserPinActivity) {
                    (requireActivity() as UpdateUserPinActivity).onGoToRecaptchaChallenge(
                        this.html,
                        this.action ?: "",
                        this.onSuccess,
                        this.onError,
                        this.onCancel
                    )
                }
            }
        }
    }

    /**
     * The OK button finishes the activity, so confirming the sent code also leaves the screen.
     */
    private fun showPinSentPopup() {
        val message = requireContext().getString(R.string.send_sms_confirmation_descr)
        AlertDialogManager.showNewAlertDialog(requireActivity(), Alert.SimpleWithMessage(title = R.string.send_sms_confirmation_title, message = message, positiveButtonText = R.string.ok, positiveButtonFunction = {
            requireActivity().finish()
        }))
    }

    /**
     * Looks up the activities that handle a mailto: VIEW intent. With none, the tap does nothing;
     * with one, the email-category main app is opened; with several, a chooser lists each app.
     */
    private fun navigateToEmail() {
        val emailIntent = Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"))
        val emlPackages: List<ResolveInfo> = requireActivity().packageManager.queryIntentActivities(emailIntent, 0)

        if (emlPackages.isNotEmpty()) {
            if (emlPackages.size == 1) {
                try {
                    // This starts the email-category main activity instead of the resolved mailto
                    // activity, so the inbox opens rather than a compose screen; a failed launch
                    // shows the no-email-app dialog.
                    startActivity(Intent(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_APP_EMAIL) })
                } catch (ex: java.lang.Exception) {
                    AlertDialogManager.showFullScreenErrorDialog(
                        requireActivity(),
                        R.string.generic_something_went_wrong_error,
                        getString(R.string.no_email_app_error),
                        R.string.generic_close
                    )
                }
            } else {

                // The chooser's own target is an empty Intent, so its entries come from the
                // initial intents added below.
                val chooserIntent = Intent.createChooser(Intent(), getString(R.string.open_chooser_email_application_tv))
                val emailClients = ArrayList<LabeledIntent>()
                // One entry per ResolveInfo, each using its package's launch intent, label and
                // icon; a package with several mailto activities appears more than once.
                for (i in emlPackages.indices) {
                    val packageName = emlPackages[i].activityInfo.packageName
                    emailClients.add(
                        LabeledIntent(
                            requireActivity().packageManager.getLaunchIntentForPackage(
                                packageName
                            ), packageName, emlPackages[i].loadLabel(requireActivity().packageManager), emlPackages[i].icon
                        )
                    )
                }
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, emailClients.toTypedArray())
                startActivity(chooserIntent)
            }
        }
    }

    /**
     * Shows the activity loader when the host is a BaseMvvmActivity, then runs reCAPTCHA for the
     * GET_PINCODE action. The scope combines the view lifecycle scope's context with
     * Dispatchers.IO, so it keeps the view lifecycle's job and is cancelled when the view is
     * destroyed. On success, getPinCode also receives the token, the optional HTML body,
     * "GET_PINCODE" and false, and a RECAPTCHA_SUCCESS event is logged with phoneNumberWithPrefix
     * before the no-authenticated event is sent.
     */
    private fun validateCaptchaAndProceed(siteKey: String, phoneNumberWithPrefix: String, htmlBody: String? = null) {
        if (requireActivity() is BaseMvvmActivity) {
            (requireActivity() as BaseMvvmActivity).showLoading(true)
        }
        // On success the token goes to getPinCode, together with the stored phone number and a
        // region derived from the prefix. The prefix's first character is dropped and the rest is
        // parsed as a country calling code, e.g. "+39" becomes 39, which gives "IT". An empty
        // prefix gives no region, as in the view model; one that is not digits after its first
        // character throws.
        RecaptchaHelper.validateRecaptchaAndProceed(
            CoroutineScope(viewLifecycleOwner.lifecycleScope.coroutineContext + Dispatchers.IO),
            siteKey,
            RecaptchaHelper.Actions.GET_PINCODE,
            this.requireActivity().application,
            onSuccess = {
                viewModel.showLoading(false)
                val phoneNum = requireArguments().getString("phoneNumber", "")
                val prefix = requireArguments().getString("prefix", "")

                val phoneNumberUtil = PhoneNumberUtil.createInstance(context)
                val countryIsoCode = if (prefix.isNullOrEmpty()) null
                    else phoneNumberUtil.getRegionCodeForCountryCode(prefix.substring(1).toInt())
                viewModel.getPinCode(requireContext(), phoneNum, countryIsoCode, forceSendSms, it, htmlBody, "GET_PINCODE", false)
                EventsLog.logEvent(LoggableEvents.Events.RECAPTCHA_SUCCESS, ReCaptchaData(errorDescription = null, phoneNumber = phoneNumberWithPrefix))
                HttpManager.getInstance().doRequest().sendNoAuthenticatedEvent()
            },
            onError = {
                viewModel.showLoading(false)
                if (it is RecaptchaException) {
                    // A RecaptchaException is described by its own error code and message; any
                    // other throwable is described by its message. Both paths log a
                    // RECAPTCHA_ERROR event with the prefixed phone number and send the
                    // no-authenticated event.
                    Log.e("LoginStep2Fragment", "Error: ${it.errorCode} ${it.errorMessage}")
                    EventsLog.logEvent(LoggableEvents.Events.RECAPTCHA_ERROR, ReCaptchaData(errorDescription = "Error: ${it.errorCode} ${it.errorMessage}", phoneNumber = phoneNumberWithPrefix))
                    HttpManager.getInstance().doRequest().sendNoAuthenticatedEvent()
                } else {
                    Log.e("LoginStep2Fragment", "Error: ${it.message}")
                    EventsLog.logEvent(LoggableEvents.Events.RECAPTCHA_ERROR, ReCaptchaData(errorDescription = it.message, phoneNumber = phoneNumberWithPrefix))
                    HttpManager.getInstance().doRequest().sendNoAuthenticatedEvent()
                }
                if (requireActivity() != null) {
                    // An error dialog with code 1019 and a retry button.
                    AlertDialogManager.showFullScreenErrorDialog(
                        requireActivity(),
                        R.string.server_generic_error_title,
                        getString(R.string.login_recaptcha_sdk_failure),
                        R.string.generic_close,
                        null,
                        R.string.retry,
                        {
                            // Retrying calls resendEmail rather than running the captcha again, so
                            // the whole request flow starts over with the current forceSendSms
                            // value.
                            viewModel.resendEmail(requireContext(), requireArguments(), forceSendSms)
                        },
                        errorCode = "1019"
                    )
                }
            }
        )
    }

    /**
     * Uses the same dialog layout as the showUserError observer, but with a fixed generic title; a
     * null message falls back to the temporary-error text. The dialog cannot be cancelled and
     * closes only through OK.
     */
    private fun setError(msg: String?) {

        val dialogBinding = DialogAlertNewBinding.inflate(LayoutInflater.from(requireActivity()))

        val alertPrimaryBtn = dialogBinding.alertPrimaryBtn
        val alertTitleTxt = dialogBinding.alertTitleTxt
        val alertMessageTxt = dialogBinding.alertMessageTxt
        val builder = AlertDialog.Builder(requireContext())
            .setCancelable(false)
            .setView(dialogBinding.root).show()

        dialogBinding.alertImg.visibility = View.VISIBLE
        dialogBinding.alertSecondaryBtn.visibility = View.GONE

        // builder is the shown dialog returned by show(), and its width is adjusted with the same
        // 0.75f ratio as the user-error dialog.
        builder.adjustWidth(requireActivity() as Activity, 0.75f)

        alertTitleTxt.text = getText(R.string.generic_something_went_wrong_error)

        alertMessageTxt.text = msg ?: getString(R.string.generic_temporary_error_retry)

        alertPrimaryBtn.setText(R.string.ok)
        alertPrimaryBtn.setOnClickListener {
            builder.dismiss()
        }
    }
}
