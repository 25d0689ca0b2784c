/*
 * Drives one sign-up screen: it shows the phone number passed in its arguments, collects a birth
 * date (the user must be at least 16) and the consent switches, then sends a registration request.
 * Confirm runs validateFields, then checkCaptchaAndProceed asks the server whether reCAPTCHA is
 * active; if it is, RecaptchaHelper fetches a token, and either way checkConnectionAndProceed
 * calls userRegistration or completeFbRegistration depending on isRegistration. Both requests can
 * answer CHALLENGE_REQUIRED, which hands the html to the host's challenge screen and sends the
 * request again with the new token. Results and navigation go to the host through
 * SignUpStep1Listener, while fields such as selectedBirthDate, isSixteenYearsOld, prefix and phone
 * carry state between these steps. Counters on birthdayAndPermissionTracking are raised along the
 * way and reported in onStop.
 */
package signUpStep1

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.binaryfork.spanny.Spanny
import com.google.android.recaptcha.RecaptchaException
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.shagi.materialdatepicker.date.DatePickerFragmentDialog
import com.renrafen.vending.R
import com.renrafen.vending.databinding.FragmentSignUpStep1Binding
import com.renrafen.vending.manager.analytics.AnalyticsManager
import com.renrafen.vending.manager.error.ErrorManager
import com.renrafen.vending.manager.network.http.HttpManager
import com.renrafen.vending.manager.network.http.errors.ErrorCodes
import com.renrafen.vending.manager.network.http.errors.ErrorResponse
import com.renrafen.vending.manager.preferences.SharedPreferenceManager
import com.renrafen.vending.model.dto.UserPrivacyAndTermsModel
import com.renrafen.vending.ui.fragment.BaseFragment
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.utils.CountryCodeModel
import com.renrafen.vending.ui.widget.custom.BaseLoadingListener
import com.renrafen.vending.ui.widget.custom.CustomTypefaceSpan
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.ui.widget.dialogs.DatePickerEditProfileDialog
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.OSUtils
import com.renrafen.vending.util.RecaptchaHelper
import com.renrafen.vending.util.Screens
import com.renrafen.vending.util.ViewUtil
import com.renrafen.vending.util.logger.EventsLog
import com.renrafen.vending.util.logger.LoggableEvents
import com.renrafen.vending.util.logger.logdatamodel.ReCaptchaData
import com.renrafen.vending.util.network.SmartVendingClient

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import it.evroza.xpay.R as XpayR

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren

import notification.SupportManager

import retrofit2.HttpException

/**
 * Must be built through newInstance so that onCreate, retrieveBirthDate and completeFbRegistration
 * find their values in arguments. The host activity should implement SignUpStep1Listener, or every
 * navigation and loading call below does nothing.
 */
class SignUpStep1Fragment : BaseFragment() {
    /**
     * True sends the request through userRegistration; false sends it through
     * completeFbRegistration, which reads the user and token arguments. It is overwritten from
     * arguments in onCreate.
     */
    private var isRegistration : Boolean = true
    private var listener: SignUpStep1Listener? = null
    private var loginActivity: Activity? = null
    private lateinit var toolbar: Toolbar
    private lateinit var birthDateTitle: TextView
    private lateinit var birthDateContainer: View
    private lateinit var birthDateEdit: EditText
    private lateinit var promoTionalTermsText: TextView
    private lateinit var termsText: TextView
    private lateinit var privacyText: TextView
    private lateinit var promotionalTermsSwitch: SwitchCompat
    private lateinit var termsSwitch: SwitchCompat
    private lateinit var privacySwitch: SwitchCompat
    private lateinit var confirmButton: Button
    private lateinit var errorText: TextView
    private lateinit var promotionalTermsContainer: ConstraintLayout
    private var editTextCleared = false
    /**
     * Set only when a picked or passed date gives an age of 16 or more. It seeds the date picker
     * and is the only source of the birth date sent to the server, so a date under 16 is shown in
     * the field but never sent.
     */
    private var selectedBirthDate: Date? = null
    /**
     * Read by validateFields; validateBirthDate sets it on every date that is picked or passed in.
     */
    private var isSixteenYearsOld = false

    /**
     * The same pattern both formats the date shown in birthDateEdit and builds the value converted
     * for the request in generateUserPrivacyForRequest, so both conversions start from
     * "dd/MM/yyyy".
     */
    private val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
    private var phone = ""
    /**
     * The prefix is expected to be one leading character followed by digits, for example "+39":
     * the requests and the reCAPTCHA status call take substring(1) and parse it to an Int, so an
     * empty or non-numeric prefix throws there.
     */
    private var prefix = ""
    private var selectedCountry: String = ""
    private var selectedName: String = ""

    /**
     * One tracking object lives as long as the fragment. Its counters are raised in
     * validateFields, validateBirthDate and the confirm listener, then reported together in
     * onStop.
     */
    private var birthdayAndPermissionTracking = Screens.BirthdayPermission

    companion object {

        const val TAG = "SignUpStep1Fragment"
        private const val IS_REGISTRATION_KEY = "IS_REGISTRATION_KEY"
        private const val USER_ID_KEY = "USER_ID_KEY"
        private const val ACCESS_TOKEN_KEY = "ACCESS_TOKEN_KEY"
        private const val BIRTH_DATE_KEY = "BIRTH_DATE_KEY"
        private const val FB_ACCESS_TOKEN_KEY = "FB_ACCESS_TOKEN_KEY"
        private const val FB_ID_KEY = "FB_ID_KEY"
        private const val TIMEOUT = "TIMEOUT"
        private const val PREFIX = "PREFIX"
        private const val PHONE = "PHONE"
        const val SELECT_PREFIX_RC = 64

        /**
         * Null strings are stored as null entries. birthDate and smsGetTimeout are put only when
         * non-null, so a missing value can be told apart by a default: retrieveBirthDate reads
         * BIRTH_DATE_KEY with -1 as the default.
         */
        @JvmStatic
        fun newInstance(
            isRegistration : Boolean,
            birthDate: Long? = null,
            userId: String? = null,
            accessToken: String? = null,
            fbAccessToken: String? = null,
            fbId: String? = null,
            smsGetTimeout: Long? = null,
            prefix: String? = null,
            phone: String? = null
        ) = SignUpStep1Fragment().apply {
            arguments = Bundle().apply {
                putBoolean(IS_REGISTRATION_KEY, isRegistration)
                putString(USER_ID_KEY, userId)
                putString(ACCESS_TOKEN_KEY, accessToken)
                putString(FB_ACCESS_TOKEN_KEY, fbAccessToken)
                putString(FB_ID_KEY, fbId)
                birthDate?.let {   putLong(BIRTH_DATE_KEY, it ) }
                smsGetTimeout?.let {   putLong(TIMEOUT, it ) }
                putString(PREFIX,prefix)
                putString(PHONE,phone)
            }
        }
    }

    /**
     * Implemented by the host activity. Each call is made through a nullable listener, so a host
     * without it silently skips navigation and the loading indicator.
     */
    interface SignUpStep1Listener : BaseLoadingListener {
        fun onRegistrationComplete(prefix: String, phoneNumber: String, smsGetTimeout: Long?)
        fun onGoToConfirmFbPin(userId: String,
                               accessToken: String,
                               prefix: String,
                               phoneNumberWithPrefix: String,
                               fbId: String,
                               fbAccessToken: String,
                               smsGetTimeout: Long?)
        fun onGoToLoginFromSignUp()
        fun onGoToTermsAndConditions()
        fun onGoToPrivacyPolicy()

        /**
         * onSuccess receives the new token and sends the request again. onError shows a dialog
         * with no retry, and onCancel does nothing in both callers.
         */
        fun onGoToRecaptchaChallenge(html: String?, action: String, onSuccess: (String) -> Unit, onError: () -> Unit, onCancel: () -> Unit)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        (context as? SignUpStep1Listener)?.let {
            // The listener is kept only if the host implements the interface; otherwise it stays
            // null.
            listener = it
        }
        ViewUtil.enableDisableTouchInView(requireActivity(), true)
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that request callbacks arriving after detach do not reach the old host.
        listener = null
        ViewUtil.enableDisableTouchInView(requireActivity(), true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the defaults stay: registration mode and an empty prefix and phone.
        arguments?.let {
            isRegistration = it.getBoolean(IS_REGISTRATION_KEY)
            prefix = it.getString(PREFIX,"")
            phone = it.getString(PHONE,"")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Stored so the reCAPTCHA error dialog in validateCaptchaAndProceed has an activity to
        // show on.
        loginActivity = requireActivity()
        // Shows prefix and number joined with no separator, for example "+39" and "123" give
        // "+39123".
        binding.PhoneNumberText.text = "$prefix"+"$phone"
        birthdayAndPermissionTracking.track()
    }

    override fun onStop() {
        super.onStop()

        // Each call reports one counter or the time spent, so every stop sends what was gathered
        // while the page was visible.
        birthdayAndPermissionTracking.trackTimeElapsedOnPage()
        birthdayAndPermissionTracking.trackBirthdayBackCounter()
        birthdayAndPermissionTracking.trackBirthdaySetCounter()
        birthdayAndPermissionTracking.trackBirthdayInvalidCounter()
        birthdayAndPermissionTracking.trackBirthdayEmptyCounter()
        birthdayAndPermissionTracking.trackBirthdayNoPpCounter()
        birthdayAndPermissionTracking.trackBirthdayNoTcCounter()
        birthdayAndPermissionTracking.trackBirthdayContinueCounter()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels only the coroutines started in recaptchaScope, not the scope itself, so a later
        // view of the same fragment can use it again. RxJava requests go through disposables and
        // are not touched here.
        recaptchaScope.coroutineContext.cancelChildren()
        // After this, binding throws through its !! getter, so callbacks that reach binding must
        // not run once the view is gone.
        _binding = null
    }

    /**
     * Runs on Dispatchers.IO and lives as long as the fragment; its work is cut off in
     * onDestroyView.
     */
    private val recaptchaScope = CoroutineScope(Dispatchers.IO)
    private var _binding: FragmentSignUpStep1Binding? = null
    /**
     * Valid only between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The views must be assigned to the lateinit fields below before setupListeners and
        // retrieveBirthDate run, since both read them. Otherwise an
        // UninitializedPropertyAccessException is thrown.
        _binding = FragmentSignUpStep1Binding.inflate(inflater, container, false)

        toolbar = binding.toolbar
        errorText = binding.errorTxt
        birthDateContainer = binding.birthDateContainer
        promotionalTermsContainer = binding.promotionalTermsLayout

        birthDateEdit = binding.birthDateEdt

        promoTionalTermsText = binding.promotionalTermsTxt
        termsText = binding.termsTxt
        privacyText = binding.privacyTxt

        promotionalTermsSwitch = binding.promotionalTermsSwitch
        termsSwitch = binding.termsSwitch
        privacySwitch = binding.privacySwitch

        confirmButton = binding.confirmBtn

        birthDateTitle = binding.dateOfBirthTitle

        setupListeners()
        // Runs before the view is returned, so a passed birth date under 16 already shows the age
        // error when the screen opens.
        retrieveBirthDate()
        handlePromotionalTermsContainer()
        return binding.root
    }

    private fun handlePromotionalTermsContainer() {
        promotionalTermsContainer.visibility = View.VISIBLE
    }

    private fun retrieveBirthDate() {
        // Gives null when there are no arguments and -1 when the key is absent, and both cases
        // skip validation. A stored value of exactly -1 is treated as absent too.
        val birthDate = arguments?.getLong(BIRTH_DATE_KEY, -1)
        if (birthDate != null && birthDate != -1L) {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = birthDate

            validateBirthDate(calendar)
        }
    }

    /**
     * Empties the two temporary country preferences and the shared CountryCodeModel.code.
     */
    private fun restoreDefaults() {
        SharedPreferenceManager.get().save("TMP_COUNTRY_CODE_SELECTED", "")
        SharedPreferenceManager.get().save("TMP_COUNTRY_NAME_SELECTED", "")
        CountryCodeModel.code = ""
    }

    /**
     * The terms and privacy texts carry ClickableSpans, so they need LinkMovementMethod for taps
     * to reach onClick. The local termsText and privacyText shadow the fields, which is why the
     * fields are reached through this@SignUpStep1Fragment.
     */
    private fun setupListeners() {

        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        // Date of birth
        val dateOfBirthClick = View.OnClickListener {
            // Gives the field the focused border before the picker opens; openDatePicker then
            // calls setError(null), which sets the same border and hides any earlier error.
            birthDateContainer.setBackgroundResource(R.drawable.bordered_primary_with_white_bg)
            openDatePicker()
        }
        birthDateContainer.setOnClickListener(dateOfBirthClick)
        birthDateEdit.setOnClickListener(dateOfBirthClick)

        // Marketing
        promotionalTermsSwitch.setOnCheckedChangeListener { compoundButton, isChecked ->
        }
        promotionalTermsSwitch.movementMethod = LinkMovementMethod.getInstance()

        // Terms and Privacy
        val termsClickableSpan = object: ClickableSpan() {
            override fun onClick(widget: View) {
                listener?.onGoToTermsAndConditions()
            }

            // The empty body keeps the paint as it is, so the link keeps the colour and font spans
            // from generateTermsSpan instead of the default link colour and underline.
            override fun updateDrawState(ds: TextPaint) {}
        }
        val privacyClickableSpan = object: ClickableSpan() {
            override fun onClick(widget: View) {
                listener?.onGoToPrivacyPolicy()
            }

            override fun updateDrawState(ds: TextPaint) {}
        }

        // These Spanny objects are built once and captured by the confirm listener, so
        // validateFields marks the same instances in red on each failed attempt.
        val termsText = generateTermsSpan(termsClickableSpan)
        termsText.also { this@SignUpStep1Fragment.termsText.text = it }
        val privacyText = generatePrivacySpan(privacyClickableSpan)
        privacyText.also { this@SignUpStep1Fragment.privacyText.text = it }

        confirmButton.setOnClickListener {
            // The checks run and mark every failing item before returning, so one tap can show the
            // birth-date error and both mandatory marks together.
            if (!validateFields(termsText, privacyText)) {
                return@setOnClickListener
            }
            // Counted only after validation passes, so failed taps show up in the other counters
            // instead.
            birthdayAndPermissionTracking.birthdayContinueCount = birthdayAndPermissionTracking.birthdayContinueCount+1
            // Passes true as skipCheckDeviceId. Every retry lambda further down carries the same
            // value along.
            checkCaptchaAndProceed(true)
        }

        // Rebuilding the span on each toggle removes the red mandatory mark that spanError added,
        // so the error clears as soon as the user changes the switch.
        termsSwitch.setOnCheckedChangeListener { _, _ ->
            termsText.also { this@SignUpStep1Fragment.termsText.text = generateTermsSpan(termsClickableSpan) }
        }
        privacySwitch.setOnCheckedChangeListener { _, _ ->
            privacyText.also { this@SignUpStep1Fragment.privacyText.text = generatePrivacySpan(privacyClickableSpan) }
        }

        this@SignUpStep1Fragment.termsText.movementMethod = LinkMovementMethod.getInstance()
        this@SignUpStep1Fragment.privacyText.movementMethod = LinkMovementMethod.getInstance()

        // 0 is a transparent colour, so tapping the link shows no highlight box.
        this@SignUpStep1Fragment.termsText.highlightColor = 0
        this@SignUpStep1Fragment.privacyText.highlightColor = 0
    }

    /**
     * Builds "<first text> <link text>\n<mandatory label>". Only the link text carries the primary
     * colour, the regular font and the click span; the mandatory label is dark gray until
     * spanError recolours it.
     */
    private fun generateTermsSpan(termsClickableSpan: ClickableSpan): Spanny {
        return Spanny(getString(R.string.sign_up_first_terms_and_conditions_text).plus(" "))
            .append(
                getString(R.string.sign_up_last_terms_and_conditions_text),
                ForegroundColorSpan(resources.getColor(XpayR.color.colorPrimary)),
                CustomTypefaceSpan(R.font.gilroy_regular, context),
                termsClickableSpan
            ).append("\n")
            .append(getString(R.string.mandatory_title), ForegroundColorSpan(resources.getColor(R.color.darkGray)))
    }

    /**
     * Same layout as generateTermsSpan, with the privacy strings and the privacy click span.
     */
    private fun generatePrivacySpan(privacyClickableSpan: ClickableSpan): Spanny {
        return Spanny(getString(R.string.sign_up_first_privacy_policy_text) + " ")
            .append(
                getString(R.string.sign_up_last_privacy_policy_text),
                ForegroundColorSpan(resources.getColor(XpayR.color.colorPrimary)),
                CustomTypefaceSpan(R.font.gilroy_regular, context),
                privacyClickableSpan
            ).append("\n")
                .append(getString(R.string.mandatory_title), ForegroundColorSpan(resources.getColor(R.color.darkGray)))
    }

    /**
     * Returns true only when no check failed. For example, an empty date with the terms switch off
     * raises birthdayEmptyCount and birthdayNoTcCount, shows the missing-birthday error, marks the
     * terms label red and returns false.
     */
    private fun validateFields(termsText: Spanny, privacyText: Spanny): Boolean {

        var error = true
        // The birth-date checks are if/else-if, so only one date message shows: an empty field
        // wins over the age check.
        if (birthDateEdit.text.isNullOrEmpty()) {
            birthdayAndPermissionTracking.birthdayEmptyCount = birthdayAndPermissionTracking.birthdayEmptyCount+1
            setError(getString(R.string.missing_birthday))
            error = false
        } else if (!isSixteenYearsOld) {
            birthdayAndPermissionTracking.birthdayInvalidCount = birthdayAndPermissionTracking.birthdayInvalidCount+1
            setError(getString(R.string.age_error_message))
            error = false
        }
        if (!termsSwitch.isChecked) {
            birthdayAndPermissionTracking.birthdayNoTcCount = birthdayAndPermissionTracking.birthdayNoTcCount+1
            // Replaces the shown text with the marked copy of the captured Spanny; the switch
            // listener later swaps in a fresh, unmarked span.
            this@SignUpStep1Fragment.termsText.text = spanError(termsText)
            error = false
        }
        if (!privacySwitch.isChecked) {
            birthdayAndPermissionTracking.birthdayNoPpCount = birthdayAndPermissionTracking.birthdayNoPpCount+1
            this@SignUpStep1Fragment.privacyText.text = spanError(privacyText)
            error = false
        }

        return error
    }

    /**
     * Finds the mandatory label inside the text and adds a red colour span and a semi-bold font
     * span to it. The label must be present as written by generateTermsSpan or
     * generatePrivacySpan.
     */
    private fun spanError(toFormat: Spanny) : Spanny {
        return toFormat.findAndSpan(getString(R.string.mandatory_title)) {
            ForegroundColorSpan(resources.getColor(R.color.red_error))
        }.findAndSpan(getString(R.string.mandatory_title)) {
            CustomTypefaceSpan(R.font.gilroy_semi_bold, context)
        }
    }

    /**
     * Runs in recaptchaScope, whose work ends with the view. Loading stays on until one of the two
     * callbacks runs. On success the token goes on with action "USER_REGISTRATION" and the html,
     * in case the server later asks for a visual challenge.
     */
    private fun validateCaptchaAndProceed(captchaKey: String, skipCheckDeviceId: Boolean, html: String? = null) {
        // Turned off in both callbacks below, so it stays on while the reCAPTCHA client is
        // working.
        listener?.setLoading(true)

        RecaptchaHelper.validateRecaptchaAndProceed(
            recaptchaScope,
            captchaKey,
            RecaptchaHelper.Actions.USER_REGISTRATION,
            requireActivity().application,
            {
                listener?.setLoading(false)
                // The token becomes captchaKey, and "USER_REGISTRATION" becomes the action later
                // handed to onGoToRecaptchaChallenge.
                checkConnectionAndProceed(it, skipCheckDeviceId, html, "USER_REGISTRATION")
                EventsLog.logEvent(
                    LoggableEvents.Events.RECAPTCHA_SUCCESS,
                    ReCaptchaData(
                        null,
                        "$prefix"+phone.trim()
                    )
                )
                // Sent on both success and failure, after the event is logged with prefix plus the
                // trimmed phone.
                HttpManager.getInstance().doRequest().sendNoAuthenticatedEvent()
            },
            {
                listener?.setLoading(false)
                // RecaptchaException gives its error code and message to the log and event; any
                // other failure gives only its message.
                when (it) {
                    is RecaptchaException -> {
                        val error = it.errorCode
                        Log.e(TAG, "Error: ${it.errorCode} ${it.errorMessage}")
                        EventsLog.logEvent(
                            LoggableEvents.Events.RECAPTCHA_ERROR,
                            ReCaptchaData(
                                "Error: ${it.errorCode} ${it.errorMessage}",
                                "$prefix"+phone.trim()
                            )
                        )
                        HttpManager.getInstance().doRequest().sendNoAuthenticatedEvent()
                    }
                    else -> {
                        Log.e(TAG, "Error: ${it.message}")
                        EventsLog.logEvent(
                            LoggableEvents.Events.RECAPTCHA_ERROR,
                            ReCaptchaData(
                                it.message,
                                "$prefix"+phone.trim()
                            )
                        )
                        HttpManager.getInstance().doRequest().sendNoAuthenticatedEvent()
                    }
                }
                // Shown only when loginActivity was set in onViewCreated. Retry starts again from
                // the reCAPTCHA status check rather than from the token request.
                loginActivity?.let { activity ->
                    val message = getString(R.string.server_generic_error_desc)
                    AlertDialogManager.showFullScreenErrorDialog(activity, R.string.server_generic_error_title, message, R.string.generic_close, null, R.string.retry, { checkCaptchaAndProceed(skipCheckDeviceId) }, "1017")
                }
            }
        )
    }

    /**
     * Used when the server reports reCAPTCHA as not active, so the request is sent with a null
     * captchaKey and no html or action.
     */
    private fun proceedWithoutValidation(skipCheckDeviceId: Boolean) {
        checkConnectionAndProceed(null, skipCheckDeviceId)
    }

    /**
     * The picker opens on selectedBirthDate when one was accepted, otherwise on today's date.
     */
    private fun openDatePicker() {
        val calendar = Calendar.getInstance()
        selectedBirthDate?.let {
            calendar.time = it
        }

        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val callBack = DatePickerFragmentDialog.OnDateSetListener { view, year, month, day ->
            val selectedCalendar: Calendar = Calendar.getInstance()
            // Starts from the current instant, so the time of day stays as it is and only the
            // picked day, month and year change. The month from the picker is passed straight into
            // Calendar.MONTH.
            selectedCalendar.set(Calendar.DAY_OF_MONTH, day)
            selectedCalendar.set(Calendar.YEAR, year)
            selectedCalendar.set(Calendar.MONTH, month)

            // Picked dates go through the same check as a date passed in arguments.
            validateBirthDate(selectedCalendar)
        }

        val color: Int = ContextCompat.getColor(requireContext(), XpayR.color.colorPrimary)
        val datePickerDialog = DatePickerFragmentDialog.newInstance(callBack, year, month, day)
        // Dates after now cannot be chosen.
        datePickerDialog.setMaxDate(System.currentTimeMillis())
        datePickerDialog.setCancelColor(color)
        datePickerDialog.setOkColor(color)
        datePickerDialog.setAccentColor(color)
        datePickerDialog.setTitle(getString(R.string.birthdayDialogTitle))
        datePickerDialog.setCancelText(R.string.generic_cancel)
        datePickerDialog.setOkText(R.string.ok)

        // The dialog is shown only when parentFragmentManager holds no fragment with that tag yet.
        if (parentFragmentManager.findFragmentByTag(DatePickerEditProfileDialog.TAG) == null) {
            datePickerDialog.show(parentFragmentManager, DatePickerEditProfileDialog.TAG)
        }

        // Clears the error text and sets the focused border while the picker is open.
        setError(null)
    }

    /**
     * Either way the chosen date is written into birthDateEdit. Only a date giving an age of 16 or
     * more updates selectedBirthDate and isSixteenYearsOld, so a date of 15 years shows in the
     * field with the age error, while the earlier accepted date is still what would be sent.
     */
    private fun validateBirthDate(selectedCalendar: Calendar) {
        // Calendar.MONTH is passed as it is, so FormatUtil.getAge receives the month in the same
        // form Calendar uses.
        val age = FormatUtil.getAge(
            selectedCalendar.get(Calendar.YEAR),
            selectedCalendar.get(Calendar.MONTH),
            selectedCalendar.get(Calendar.DAY_OF_MONTH)
        )

        if (age < 16) {
            isSixteenYearsOld = false
            // The date is formatted as dd/MM/yyyy and then converted to the device format for
            // display.
            birthDateEdit.setText(FormatUtil.convertDateDBFormatToDeviceFormat(dateFormat.format(selectedCalendar.time), context))
            // If the conversion gives an empty text, the missing-birthday message is shown instead
            // of the age message.
            if (birthDateEdit.text.toString().isNotEmpty()) {
                setError(getString(R.string.age_error_message))
            } else {
                setError(getString(R.string.missing_birthday))
            }
            // The invalid counter goes up here on each under-age pick, and again in validateFields
            // if confirm is tapped with that date.
            birthdayAndPermissionTracking.birthdayInvalidCount = birthdayAndPermissionTracking.birthdayInvalidCount+1
        } else {
            birthDateEdit.setText(FormatUtil.convertDateDBFormatToDeviceFormat(dateFormat.format(selectedCalendar.time), context))
            isSixteenYearsOld = true
            selectedBirthDate = selectedCalendar.time
            // The grey border marks an accepted date; setError and the click handler switch it
            // back to the error or focused border.
            birthDateContainer.setBackgroundResource(R.drawable.bordered_grey_with_white_bg)
            birthdayAndPermissionTracking.birthdaySetCount = birthdayAndPermissionTracking.birthdaySetCount+1
        }
    }

    /**
     * A null or empty error clears the message and sets the focused border. Any other text is
     * logged to analytics, shown below the field and gives the field the error border. Server
     * errors from both requests land here too, so they appear under the birth-date field.
     */
    private fun setError(error: String?) {
        if (!error.isNullOrEmpty()) {
            logOnboardingError(error, "DATE_TEXT_FIELD")
            birthDateContainer.setBackgroundResource(R.drawable.bordered_error_bg)
            errorText.visibility = View.VISIBLE
            errorText.text = error
        } else {
            birthDateContainer.setBackgroundResource(R.drawable.bordered_primary_with_white_bg)
            errorText.visibility = View.GONE
            errorText.text = ""
        }
    }

    /**
     * Every error shown through setError is reported with the given input name.
     */
    private fun logOnboardingError(error: String?, inputName : String) {
        AnalyticsManager.getInstance(requireContext()).logFirebaseOnBoardingError(error, "onboarding_invite_code", "CallFriendReedeemCodeFragment", inputName)
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Compares against each ISO country's name in the default locale and needs an exact match, so
     * "Italy" matches "IT" only while the device language gives that spelling. Returns null when
     * nothing matches.
     */
    fun getCountryCode(countryName: String): String? {
        val isoCountryCodes = Locale.getISOCountries()
        for (countryCode in isoCountryCodes) {
            val locale = Locale("", countryCode)
            val name = locale.displayCountry
            if (name == countryName) {
                return countryCode
            }
        }
        return null
    }

    /**
     * Reached either with a reCAPTCHA token or with null when reCAPTCHA is off. It checks the
     * connection again, since time can pass between the status check and this call.
     */
    private fun checkConnectionAndProceed(captchaKey: String?, skipCheckDeviceId: Boolean, html: String? = null, action: String? = null) {
        // Clears any earlier inline error before a new attempt.
        setError(null)
        val hasInternet = OSUtils.hasInternetConnection(context)
        if (hasInternet) {
            // isRegistration alone picks the request; both receive the same token, html and
            // action.
            if(isRegistration) userRegistration(captchaKey, skipCheckDeviceId, html, action) else completeFbRegistration(captchaKey, skipCheckDeviceId, html, action)
        } else {
            // The retry lambda carries the same token and arguments, so retrying skips the status
            // check and reuses the token already fetched.
            showNoConnectionFullScreenForLogin({ checkConnectionAndProceed(captchaKey, skipCheckDeviceId, html, action) }, "1001")
        }
    }

    /**
     * First step after a valid confirm. With no connection it stops at the offline screen, whose
     * retry calls this method again. Otherwise it asks the server whether reCAPTCHA is required
     * for this phone's region.
     */
    private fun checkCaptchaAndProceed(skipCheckDeviceId: Boolean) {

        if (!OSUtils.hasInternetConnection(context)) {
            showNoConnectionFullScreenForLogin({ checkCaptchaAndProceed(skipCheckDeviceId) }, "1001")
            return
        }

        PhoneNumberUtil.createInstance(context)

        // The status request runs on an IO thread and its results arrive on the main thread, so
        // the callbacks may change views. Adding it to disposables ties its lifetime to that
        // container.
        disposables.add(
            SmartVendingClient.getRecaptchaStatus(
                requireContext(),
                "USER_REGISTRATION",
                false,
                PhoneNumberUtil.createInstance(context).getRegionCodeForCountryCode(prefix.substring(1).toInt()),
                prefix + phone
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe {
                    // Loading starts on subscribe and ends on success or error, before the
                    // subscribe callbacks run.
                    listener?.setLoading(true)
                }
                .doOnSuccess {
                    listener?.setLoading(false)
                }
                .doOnError {
                    listener?.setLoading(false)
                }
                .subscribe(
                    { res ->
                        if (res.status == "ACTIVE") {
                            // Only "ACTIVE" with a non-null site key leads to a token request; an
                            // active status without a key leads to no further step.
                            res.recaptchaSiteKey?.let { key ->
                                validateCaptchaAndProceed(key, skipCheckDeviceId, res.recaptchaUrl)
                            }
                        } else {
                            // Any status other than "ACTIVE" sends the registration at once
                            // without a token.
                            proceedWithoutValidation(skipCheckDeviceId)
                        }
                    },
                    { throwable ->
                        (throwable as? Exception)?.let { exception ->
                            if (exception is HttpException) {
                                // With no readable error body, the branch after ?: sends the error
                                // to ErrorManager with a retry.
                                exception.response()?.errorBody()?.string()?.let { errorBody ->
                                    when (exception.code()) {
                                        // 400 is the only code whose body is parsed. An invalid
                                        // phone number gives the inline 1022 message; any other
                                        // 400 goes to ErrorManager with a retry.
                                        400 -> {
                                            exception.printStackTrace()

                                            val gson = Gson()
                                            // The error body can only be read once, so the text read above is parsed
                                            val handledError = try {
                                                // A body that is not valid JSON gives null, so it
                                                // falls through to the ErrorManager branch instead
                                                // of throwing.
                                                gson.fromJson(errorBody, ErrorResponse::class.java)
                                            } catch (parseException: JsonParseException) {
                                                null
                                            }
                                            if (handledError?.error_description == ErrorCodes.INVALID_PHONE_NUMBER.toString()) {
                                                val message = getString(R.string.fake_num_registration_error) + ". [" + getString(R.string.error_code_text) + " 1022]"
                                                setError(message)
                                            } else {
                                                // REGISTRATION ERROR
                                                ErrorManager.checkErrorMessage(exception, requireActivity(), "USER_REGISTRATION") {
                                                    checkCaptchaAndProceed(skipCheckDeviceId)
                                                }
                                            }
                                        }
                                        // For 401, the action handed to ErrorManager opens this
                                        // app's store page.
                                        401 -> {
                                            val openAppStore = SupportManager.retrieveStoreAppDetailsIntent(requireActivity())
                                            ErrorManager.checkErrorMessage(exception, requireActivity(), "USER_REGISTRATION") {
                                                startActivity(openAppStore)
                                            }
                                        }
                                        // For 412 and 422, the action handed to ErrorManager sends
                                        // the user to login.
                                        412, 422 -> {
                                            ErrorManager.checkErrorMessage(exception, requireActivity(), "USER_REGISTRATION") {
                                                listener?.onGoToLoginFromSignUp()
                                            }
                                        }
                                        else -> ErrorManager.checkErrorMessage(exception, requireActivity(), "USER_REGISTRATION") {
                                            checkCaptchaAndProceed(skipCheckDeviceId)
                                        }
                                    }
                                } ?: ErrorManager.checkErrorMessage(exception, requireActivity(), "USER_REGISTRATION") {
                                    checkCaptchaAndProceed(skipCheckDeviceId)
                                }
                            } else {
                                // Exceptions that are not HTTP errors, such as network failures,
                                // go to ErrorManager with a retry; a throwable that is not an
                                // Exception shows the generic 1000 screen.
                                ErrorManager.checkErrorMessage(exception, requireActivity(), "USER_REGISTRATION") {
                                    checkCaptchaAndProceed(skipCheckDeviceId)
                                }
                            }
                        } ?: showFullScreenGenericError("1000")
                    }
                )
        )
    }

    /**
     * fromVisualChallenge is false for the first send and true only when re-sent from the
     * challenge screen with its token. A null message in the response means success; any other
     * message is a server-side error or a request for a challenge.
     */
    private fun userRegistration(captchaKey: String?, skipCheckDeviceId: Boolean, html: String? = null, action: String? = null, fromVisualChallenge: Boolean = false) {

        // Builds the request body from selectedBirthDate and the three switches as they are when
        // the request is sent.
        val userPrivacyAndTermsModel = generateUserPrivacyForRequest()
        userPrivacyAndTermsModel.isLegalContentAccepted = termsSwitch.isChecked && privacySwitch.isChecked
        userPrivacyAndTermsModel.isPromotionalCommunication = promotionalTermsSwitch.isChecked
        // Same prefix parsing as in checkCaptchaAndProceed, so the same prefix rule applies.
        val countryPrefixNumber = PhoneNumberUtil.createInstance(context).getRegionCodeForCountryCode(prefix.substring(1).toInt())
        // The full number is sent and handed to onRegistrationComplete, while prefix is also
        // passed on by itself.
        val fullPhone = "$prefix" + phone

        disposables.add(
            SmartVendingClient.userRegistration(
                requireContext(),
                fullPhone,
                countryPrefixNumber,
                userPrivacyAndTermsModel,
                captchaKey,
                skipCheckDeviceId,
                fromVisualChallenge
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe {
                    // Loading is turned off on success, completion or error, so the indicator does
                    // not stay on however the request ends.
                    listener?.setLoading(true)
                }
                .doOnComplete {
                    listener?.setLoading(false)
                }
                .doOnSuccess {
                    listener?.setLoading(false)
                }
                .doOnError {
                    listener?.setLoading(false)
                }
                .subscribe(
                    { response ->
                        val message = response.message
                        if (message != null) {
                            // A failed reCAPTCHA check on the server restarts the whole flow from
                            // the status check, so a new token is fetched.
                            if (message == "RECAPTCHA_ERROR") {
                                AlertDialogManager.showFullScreenErrorDialog(requireActivity(), R.string.server_generic_error_title, getString(R.string.login_recaptcha_sdk_failure), R.string.generic_close, null, R.string.retry, { checkCaptchaAndProceed(skipCheckDeviceId) }, "1019")

                            }
                            else if (message=="CHALLENGE_REQUIRED" && (!html.isNullOrEmpty() || !html.isNullOrBlank())){
                                listener?.onGoToRecaptchaChallenge(html,
                                    action?:"",
                                    {
                                    // Sends the same request again with the challenge token as
                                    // captchaKey and fromVisualChallenge set to true, keeping the
                                    // html and action for a further round.
                                    userRegistration(it, skipCheckDeviceId,html,action,true )
                                    },
                                    { AlertDialogManager.showFullScreenErrorDialog(requireActivity(), R.string.server_generic_error_title, getString(R.string.login_recaptcha_sdk_failure), R.string.generic_close, null, null, null, "1019") },
                                    {})
                            }
                            else{
                                val errorCode = response.errorCode
                                // A "ko" result with an error code is shown inline under the
                                // birth-date field; any other message opens a full-screen error
                                // with a retry.
                                if (response.result == "ko" && errorCode != null) {
                                    // A blank code adds nothing, so the message is shown as it is;
                                    // a code like "42" gives the message, then "[", the error-code
                                    // text, "42" and "]".
                                    val errorCodeText = if (errorCode.isNotEmpty() && errorCode.isNotBlank()) "[" + getString(R.string.error_code_text) + errorCode + "]" else ""
                                    val completeMessage = response.message + errorCodeText
                                    setError(completeMessage)
                                } else {
                                    // The server's error code is shown on the dialog when present,
                                    // otherwise "1000".
                                    AlertDialogManager.showFullScreenErrorDialog(requireActivity(), R.string.server_generic_error_title, response.message?:getString(R.string.generic_error_message), R.string.generic_close, null, R.string.retry, { checkCaptchaAndProceed(skipCheckDeviceId) }, errorCode ?: "1000")
                                }
                            }
                        } else {
                            // Success passes the prefix, the full number and the server's SMS
                            // timeout to the host.
                            listener?.onRegistrationComplete(prefix, fullPhone, response.smsGetTimeout)
                        }
                    },
                    { throwable ->
                        (throwable as? Exception)?.let { exception ->
                            if (exception is HttpException) {
                                // Same handling as in checkCaptchaAndProceed, except that retries
                                // re-send this request with the same token and 412 or 422 go back
                                // one screen.
                                exception.response()?.errorBody()?.string()?.let { errorBody ->
                                    when (exception.code()) {
                                        400 -> {
                                            exception.printStackTrace()


                                            val gson = Gson()
                                            // The error body can only be read once, so the text read above is parsed
                                            val handledError = try {
                                                gson.fromJson(errorBody, ErrorResponse::class.java)
                                            } catch (parseException: JsonParseException) {
                                                null
                                            }
                                            if (handledError?.error_description == ErrorCodes.INVALID_PHONE_NUMBER.toString()) {
                                                val message = getString(R.string.fake_num_registration_error) + ". [" + getString(R.string.error_code_text) + " 1022]"
                                                setError(message)
                                            } else {
                                                // REGISTRATION ERROR
                                                ErrorManager.checkErrorMessage(exception, requireActivity(), "USER_REGISTRATION") {
                                                    userRegistration(captchaKey, skipCheckDeviceId, html, action, fromVisualChallenge)
                                                }
                                            }
                                        }
                                        401 -> {
                                            val openAppStore = SupportManager.retrieveStoreAppDetailsIntent(requireActivity())
                                            ErrorManager.checkErrorMessage(exception, requireActivity(), "USER_REGISTRATION") {
                                                startActivity(openAppStore)
                                            }
                                        }
                                        412, 422 -> {
                                            ErrorManager.checkErrorMessage(exception, requireActivity(), "USER_REGISTRATION") {
                                                // Goes back instead of opening login, unlike the
                                                // same codes in checkCaptchaAndProceed and
                                                // completeFbRegistration.
                                                requireActivity().onBackPressed()
                                            }
                                        }
                                        else -> ErrorManager.checkErrorMessage(exception, requireActivity(), "USER_REGISTRATION") {
                                           userRegistration(captchaKey, skipCheckDeviceId, html, action, fromVisualChallenge)
                                        }
                                    }
                                } ?: ErrorManager.checkErrorMessage(exception, requireActivity(), "USER_REGISTRATION") {
                                   userRegistration(captchaKey, skipCheckDeviceId, html, action, fromVisualChallenge)
                                }
                            } else {
                                ErrorManager.checkErrorMessage(exception, requireActivity(), "USER_REGISTRATION") {
                                  userRegistration(captchaKey, skipCheckDeviceId, html, action, fromVisualChallenge)
                                }
                            }
                        } ?: showFullScreenGenericError("1000")
                    }
                )
        )
    }

    /**
     * The birth date goes through two conversions, to dd/MM/yyyy and then through FormatUtil to
     * the server format. It is left unset when no date of 16 or more was accepted.
     */
    private fun generateUserPrivacyForRequest(): UserPrivacyAndTermsModel {
        val userPrivacyAndTermsModel = UserPrivacyAndTermsModel()
        selectedBirthDate?.let {
            userPrivacyAndTermsModel.dateOfBirth = FormatUtil.convertDateDeviceFormatToDBFormat(dateFormat.format(it), context)
        }
        // Legal content counts as accepted only when both the terms and the privacy switches are
        // on.
        userPrivacyAndTermsModel.isLegalContentAccepted = termsSwitch.isChecked && privacySwitch.isChecked
        userPrivacyAndTermsModel.isPromotionalCommunication = promotionalTermsSwitch.isChecked

        return userPrivacyAndTermsModel
    }

    /**
     * Sends the phone number for an account created with an external login. skipCheckDeviceId is
     * not part of this request and is only carried into retries.
     */
    private fun completeFbRegistration(captchaKey: String?, skipCheckDeviceId: Boolean, html: String? = null, action: String? = null, fromVisualChallenge: Boolean = false) {
        val userPrivacyAndTermsModel = generateUserPrivacyForRequest()

        val countryPrefixNumber = PhoneNumberUtil.createInstance(context).getRegionCodeForCountryCode(prefix.substring(1).toInt())
        val fullPhone = "$prefix" + phone
        // Missing arguments become empty strings and are sent, and later passed on, as they are.
        val userId = arguments?.getString(USER_ID_KEY)?:""
        val accessToken = arguments?.getString(ACCESS_TOKEN_KEY)?:""
        val fbAccessToken = arguments?.getString(FB_ACCESS_TOKEN_KEY)?:""
        val fbId = arguments?.getString(FB_ID_KEY)?:""

        // Same thread and disposal setup as userRegistration. The response is handled the same
        // way, except for success and the 400 branch.
        disposables.add(
            SmartVendingClient.setPhoneNumber(
                requireContext(),
                userId,
                fullPhone,
                countryPrefixNumber,
                userPrivacyAndTermsModel,
                accessToken,
                captchaKey,
                fromVisualChallenge
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe {
                    listener?.setLoading(true)
                }
                .doOnComplete {
                    listener?.setLoading(false)
                }
                .doOnTerminate {
                    // doOnTerminate also turns loading off, so on success or error it is set to
                    // false twice.
                    listener?.setLoading(false)
                }
                .doOnError {
                    listener?.setLoading(false)
                }
                .subscribe(
                    { response ->
                        val message = response.message
                        if (message != null) {
                            if (message == "RECAPTCHA_ERROR") {
                                AlertDialogManager.showFullScreenErrorDialog(requireActivity(), R.string.server_generic_error_title, getString(R.string.login_recaptcha_sdk_failure), R.string.generic_close, null, R.string.retry, { checkCaptchaAndProceed(skipCheckDeviceId) }, "1019")

                            }
                            else if (message=="CHALLENGE_REQUIRED" && (!html.isNullOrEmpty() || !html.isNullOrBlank())){
                                listener?.onGoToRecaptchaChallenge(html,
                                    action?:"",
                                    {
                                        completeFbRegistration(it, skipCheckDeviceId,html,action,true )
                                    },
                                    { AlertDialogManager.showFullScreenErrorDialog(requireActivity(), R.string.server_generic_error_title, getString(R.string.login_recaptcha_sdk_failure), R.string.generic_close, null, null, null, "1019") },
                                    {})
                            }
                            else {
                                val errorCode = response.errorCode
                                if (response.result == "ko" && errorCode != null) {
                                    val errorCodeText = if (errorCode.isNotEmpty() && errorCode.isNotBlank()) "[" + getString(R.string.error_code_text) + errorCode + "]" else ""
                                    val completeMessage = response.message + errorCodeText
                                    setError(completeMessage)
                                } else {
                                    AlertDialogManager.showFullScreenErrorDialog(requireActivity(), R.string.server_generic_error_title, response.message?:getString(R.string.generic_error_message), R.string.generic_close, null, R.string.retry, { checkCaptchaAndProceed(skipCheckDeviceId) }, errorCode ?: "1000")
                                }
                            }
                        } else {
                            // On success a notice dialog shows how many hours the PIN is valid, or
                            // a message with no duration when the server sends none.
                            val validity = response.pinCodeValidityHours
                            if (validity != null) {
                                val validityMessage = getString(R.string.pin_code_with_validity_message)
                                // validityMessage is a format string and validity fills its
                                // placeholder through String.format.
                                AlertDialogManager.showNewAlertDialog(
                                    requireActivity(),
                                    Alert.SimpleWithMessage(
                                        R.string.notice_dialog_title,
                                        String.format(validityMessage, validity),
                                        R.string.generic_got_it_button,
                                        {

                                        },
                                        null,
                                        {}
                                    )
                                )

                            } else {
                                val noValidityMessage = getString(R.string.pin_code_with_no_validity_message)
                                AlertDialogManager.showNewAlertDialog(
                                    requireActivity(),
                                    Alert.SimpleWithMessage(
                                        R.string.notice_dialog_title,
                                        noValidityMessage,
                                        R.string.generic_got_it_button,
                                        {

                                        },
                                        null,
                                        {}
                                    )
                                )
                            }
                            // Navigation runs right after the dialog is shown and does not wait
                            // for the user to close it.
                            listener?.onGoToConfirmFbPin(
                                userId,
                                accessToken,
                                prefix,
                                fullPhone,
                                fbId,
                                fbAccessToken,
                                response.smsGetTimeout
                            )
                        }
                    },
                    { throwable ->
                        (throwable as? Exception)?.let { exception ->
                            if (exception is HttpException) {
                                // Codes other than 400, 412 and 422, 401 included, go to
                                // ErrorManager with a retry of this request.
                                when (exception.code()) {
                                    400 -> {
                                        var isError = false
                                        // The whole error body text is compared with the
                                        // invalid-phone code, without parsing it as JSON as the
                                        // other two handlers do.
                                        exception.response()?.errorBody()?.string()?.let {
                                            if (it == ErrorCodes.INVALID_PHONE_NUMBER.toString()) {
                                                isError = true
                                                val message = getString(R.string.fake_num_registration_error) + ". [" + getString(R.string.error_code_text) + " 1022]"
                                                setError(message)
                                            } else {
                                                isError = false
                                            }
                                        }

                                        // isError stays false when the body is missing or does not
                                        // match, so those cases go to ErrorManager with a retry.
                                        if (!isError) {
                                            // REGISTRATION ERROR
                                            ErrorManager.checkErrorMessage(exception, requireActivity(), "USER_REGISTRATION") {
                                                completeFbRegistration(captchaKey,skipCheckDeviceId, html, action, fromVisualChallenge)

                                            }
                                        }
                                    }
                                    // For 412 and 422, the action handed to ErrorManager sends the
                                    // user to login.
                                    412, 422 -> {
                                        ErrorManager.checkErrorMessage(exception, requireActivity(), "USER_REGISTRATION") {
                                            listener?.onGoToLoginFromSignUp()
                                        }
                                    }
                                    else -> ErrorManager.checkErrorMessage(exception, requireActivity(), "USER_REGISTRATION") {
                                        completeFbRegistration(captchaKey, skipCheckDeviceId, html, action, fromVisualChallenge)
                                    }
                                }
                            } else {
                                ErrorManager.checkErrorMessage(exception, requireActivity(), "USER_REGISTRATION") {
                                    completeFbRegistration(captchaKey, skipCheckDeviceId, html, action, fromVisualChallenge)
                                }
                            }
                        } ?: showFullScreenGenericError("1000")
                    }
                )
        )
    }
}
