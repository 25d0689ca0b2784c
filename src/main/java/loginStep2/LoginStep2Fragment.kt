/*
 * Runs the second login step, where a user types a PIN into a row of one-character boxes for a
 * phone number chosen earlier. The number and PIN go to the login endpoint, and on success an
 * optional integrity check may run before the session is saved and the user is routed to the next
 * onboarding screen. A second path requests a new PIN: it asks the server whether reCAPTCHA is
 * active, validates it if so, then sends the request, which may ask the user to pick email or SMS
 * or to solve a visual challenge. The fragment is the TextWatcher of every box, and the shared
 * fields numTemp and password carry state between the watcher, the key handler and generatePin.
 * Arguments are read in onCreate and views are wired in onCreateView; a fragment made from an
 * email link logs in by itself in onViewCreated.
 */
package loginStep2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope

import com.google.android.recaptcha.RecaptchaException
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.renrafen.vending.R
import com.renrafen.vending.SmartVendingApplication
import com.renrafen.vending.databinding.FragmentLoginStep2Binding
import com.renrafen.vending.manager.analytics.AnalyticsManager
import com.renrafen.vending.manager.bluetooth.BleConnectionRegex
import com.renrafen.vending.manager.error.ErrorManager
import com.renrafen.vending.manager.network.http.HttpManager
import com.renrafen.vending.manager.network.http.errors.ErrorCodes
import com.renrafen.vending.manager.network.http.errors.ErrorResponse
import com.renrafen.vending.manager.preferences.SharedPreferenceManager
import com.renrafen.vending.model.dto.LoginWithOAuth2Response
import com.renrafen.vending.model.dto.UserWallet
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.persistence.entity.clone.UserClone
import com.renrafen.vending.ui.fragment.BasePrefillSmsPinArrayFragment
import com.renrafen.vending.ui.update_user_pin_code.UpdateUserPinActivity
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.widget.custom.BaseLoadingListener
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.util.AdditionalDataUtils
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.OSUtils
import com.renrafen.vending.util.RecaptchaHelper
import com.renrafen.vending.util.Screens
import com.renrafen.vending.util.hideKeyboard
import com.renrafen.vending.util.logger.EventsLog
import com.renrafen.vending.util.logger.LoggableEvents
import com.renrafen.vending.util.logger.logdatamodel.AppInitData
import com.renrafen.vending.util.logger.logdatamodel.ReCaptchaData
import com.renrafen.vending.util.network.SmartVendingClient
import com.squareup.picasso.Picasso

import integrity.IntegrityManager
import integrity.IntegrityTokenResponse

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.CompositeException
import io.reactivex.schedulers.Schedulers
import io.realm.Realm

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

import notification.PushNotificationManager

import kotlin.jvm.JvmStatic

import retrofit2.HttpException

/**
 * Implements TextWatcher itself, so one set of callbacks serves all boxes; afterTextChanged tells
 * the boxes apart by comparing the Editable instance it receives with each box's editableText.
 */
class LoginStep2Fragment : BasePrefillSmsPinArrayFragment(), TextWatcher {

    private var _binding: FragmentLoginStep2Binding? = null
    /**
     * Non-null only between onCreateView and onDestroyView; reading it outside that window throws
     * a NullPointerException through the !! operator.
     */
    private val binding get() = _binding!!

    /**
     * Set only when the host activity implements NewLoginListener; every call goes through ?., so
     * a host without it gets no loading indicator and no visual challenge screen.
     */
    private var listener: NewLoginListener? = null

    private var pinEdit: EditText? = null

    private lateinit var toolbar: Toolbar
    private lateinit var sendNewPinText: TextView
    private lateinit var loginButton: Button
    private lateinit var subtitleText: TextView
    private lateinit var errorText: TextView
    private lateinit var digitsWrapper: LinearLayout
    private lateinit var subHeaderText: TextView
    private lateinit var showPassword: ImageView

    /**
     * ISO region such as "IT", given only by the email-link factory; the email login sends it as
     * the region instead of deriving one from the prefix.
     */
    private var countryIsoCode: String? = null
    private var phoneNumberWithPrefix: String? = null
    /**
     * Dial prefix with its leading plus, e.g. "+39". Every region lookup drops the first character
     * and parses the rest as an integer, so the value must keep that shape.
     */
    private var prefixText: String? = null
    /**
     * Written by newInstanceFromEmail on the instance only and not stored in the arguments, so a
     * fragment rebuilt by the system from saved state starts with false.
     */
    private var fromEmailIntent: Boolean = false
    /**
     * Passed unchanged to the login requests and to the backup and event-log helpers.
     */
    private var hasNfc: Boolean = false

    /**
     * When true, fillEditTextWithLastUser may fill the boxes with the stored PIN of the last user
     * who logged in with the same number.
     */
    private var showPincode: Boolean = false

    /**
     * A non-null value marks the email-link flow: onOpen spreads it over the boxes, and the login
     * button sends it instead of the typed digits.
     */
    private var passwordFromIntent: String? = null

    /**
     * Written by performLogin just before navigation, together with isFirstLogin, so code outside
     * the fragment can read the login result.
     */
    var response: LoginWithOAuth2Response? = null

    /**
     * Application context taken in onAttach; analytics, push-token upload and the integrity check
     * use it instead of the activity.
     */
    private var appContext: Context? = null
    var isFirstLogin = false
    /**
     * Captured in onViewCreated and never cleared. The reCAPTCHA failure dialog uses it instead of
     * requireActivity, which throws when the fragment is not attached.
     */
    private var currentActivity: Activity? = null

    /**
     * IO scope handed to RecaptchaHelper. onDestroyView cancels only its children, so the same
     * scope can launch new work if the view is created again.
     */
    private val recaptchaScope = CoroutineScope(Dispatchers.IO)

    /**
     * Boxes in layout order; an index here equals the box's position in digitsWrapper. The 6 is
     * only a capacity hint and does not limit the size.
     */
    private val pinEditArray: ArrayList<EditText> = ArrayList(6)
    /**
     * Returns the live list, not a copy, so the base class always sees the boxes as
     * setUpPinEntries last built them.
     */
    override val pinPrefillEdit: ArrayList<EditText>
        get() {
            return pinEditArray
        }

    /**
     * Text of the box being edited just before the latest change. beforeTextChanged writes it and
     * afterTextChanged compares against it to find the newly typed character.
     */
    private var numTemp = ""
    /**
     * Accumulator that generatePin appends to. Callers reset it to an empty string first;
     * otherwise digits from an earlier attempt would stay in front of the new ones.
     */
    private var password: String = ""

    private var lastLoggedUser: UserClone? = null

    /**
     * Host contract: besides the loading toggle from BaseLoadingListener, it shows a visual
     * reCAPTCHA challenge and reports back through the success, error or cancel callback.
     */
    interface NewLoginListener : BaseLoadingListener {
        /**
         * html is the challenge page from the reCAPTCHA status response. The token passed to
         * onSuccess is fed back into a repeated new-PIN request marked fromVisualChallenge.
         */
        fun onGoToRecaptchaChallenge(
            html: String?,
            action: String,
            onSuccess: (captchaToken: String) -> Unit,
            onError: () -> Unit,
            onCancel: () -> Unit
        )

        fun onGoToFaq()
    }

    /**
     * Tells refreshShowPasswordIcon what the next tap does: true reveals the digits, false masks
     * them. It starts true because onOpen masks every box.
     */
    private var showed: Boolean = true

    /**
     * Screens.LoginSafetyCodeInsert is used as a value, so it is a single object. Its counters are
     * shared by every instance of this fragment; the handlers below raise them and onStop reports
     * them.
     */
    private var safetyCodeLoginTracking: Screens.LoginSafetyCodeInsert = Screens.LoginSafetyCodeInsert

    // Called when a fragment is first attached to its context.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is NewLoginListener) {
            this.listener = context
        }
        appContext = requireActivity().applicationContext
        // Points the base class's loadingListener at the same host, or at null when the host lacks
        // the interface.
        loadingListener = this.listener
    }

    // Called when a fragment is no longer attached to its activity.
    override fun onDetach() {
        super.onDetach()
        // Both references are cleared, so callbacks that arrive after detach reach no host; every
        // call through listener uses ?..
        listener = null
        loadingListener = null
    }

    override fun onDestroyView() {
        // Cancels reCAPTCHA work still running in recaptchaScope before the binding is dropped.
        // cancelChildren leaves the scope itself usable.
        recaptchaScope.coroutineContext.cancelChildren()
        _binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Kept so the reCAPTCHA failure dialog can reach the activity without requireActivity.
        currentActivity = requireActivity()
        // Records the page view; the time spent and the counters are reported later, in onStop.
        safetyCodeLoginTracking.track()

        // The email-link flow logs in with no tap. Both conditions are needed: passwordFromIntent
        // comes from the arguments, while fromEmailIntent is set only by newInstanceFromEmail.
        if (passwordFromIntent != null && fromEmailIntent) {
            loginWithCredentialsFromEmailIntent(phoneNumberWithPrefix.toString(), passwordFromIntent.toString(), countryIsoCode.toString())
        }
    }

    override fun onStop() {
        super.onStop()
        // Runs on every stop, reporting the time on the page and each counter raised by the click
        // and error handlers.
        safetyCodeLoginTracking.trackTimeElapsedOnPage()
        safetyCodeLoginTracking.trackLoginSafetyCodeBackCount()
        safetyCodeLoginTracking.trackLoginSafetyCodeContinueCount()
        safetyCodeLoginTracking.trackLoginSafetyCodePressHereCount()
        safetyCodeLoginTracking.trackLoginSafetyCodeEmptyContinueCount()
        safetyCodeLoginTracking.trackLoginSafetyCodeWrongTypeCount()
    }

    // Used to do initialization that does not depend on the fragment's view having been created.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both factories write here. newInstance supplies PREFIX and SHOW_PINCODE, and
        // newInstanceFromEmail supplies the literal keys "pinCode" and "countryIsoCode". A key a
        // factory leaves out reads as false or null.
        arguments?.let {
            hasNfc = it.getBoolean(HAS_NFC_KEY)
            phoneNumberWithPrefix = it.getString(PHONE_NUMBER_WITH_PREFIX)
            showPincode = it.getBoolean(SHOW_PINCODE)
            passwordFromIntent = it.getString("pinCode")
            countryIsoCode = it.getString("countryIsoCode")
            // The email link gives the country, not the prefix: "IT" gives "+39".
            prefixText = it.getString(PREFIX) ?: countryIsoCode?.let { iso -> "+" + PhoneNumberUtil.createInstance(requireContext()).getCountryCodeForRegion(iso) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Order matters: boxes are collected from digitsWrapper, listeners are attached, and only
        // then are the stored and email codes written, so those writes already pass through the
        // watcher.
        _binding = FragmentLoginStep2Binding.inflate(inflater, container, false)
        toolbar = binding.toolbar
        sendNewPinText = binding.sendAgainTv
        loginButton = binding.loginBtn
        subtitleText = binding.pageSubheaderText
        errorText = binding.pinErrorText
        digitsWrapper = binding.digitsWrapper
        // Bound to the same view as subtitleText, so a text set through either name replaces the
        // other.
        subHeaderText = binding.pageSubheaderText
        showPassword = binding.showPassword

        // Must run before anything that writes into the boxes, because it fills pinEditArray and
        // attaches the watcher and the key, focus and touch listeners.
        setUpPinEntries()
        setupListeners()
        // May write a digit into each box. Each write fires afterTextChanged, which moves focus
        // forward box by box.
        fillEditTextWithLastUser()
        // Runs last, so a code from the email link replaces any prefilled PIN and every box ends
        // up masked.
        onOpen()

        return binding.root
    }

    /**
     * Marks every box red without showing a message; used after a failed login, where the message
     * comes from handleLoginException or a dialog.
     */
    private fun errorEditText() {
        for (editText in pinEditArray) {
            editText.setBackgroundResource(R.drawable.bordered_red_with_white_bg)
        }
    }

    /**
     * Reads the boxes straight from digitsWrapper, skips empty ones and appends the rest to the
     * password field. Gaps collapse: boxes "1", "", "3" give "13", so a partly filled row still
     * gives a non-empty PIN, and the length is not checked here.
     */
    private fun generatePin(): String {
        for (i in 0 until digitsWrapper.childCount) {
            val wrapper = digitsWrapper.getChildAt(i)
            if (wrapper is ConstraintLayout) {
                val pinText = wrapper.getChildAt(0)
                if (pinText is EditText) {
                    if (pinText.editableText.isNullOrEmpty() && pinText.editableText.isNullOrBlank()) {
                        continue
                    }
                    password += pinText.editableText
                }
            }
        }
        return password
    }


    /**
     * Rebuilds pinEditArray from digitsWrapper and wires each box. add(j, …) requires that every
     * child before position j also gave a box; otherwise j passes the list size and add throws. At
     * least one box must exist for the final requestFocus.
     */
    private fun setUpPinEntries() {
        pinEditArray.clear()
        for (j in 0 until digitsWrapper.childCount) {
            if ((digitsWrapper.getChildAt(j)) is ConstraintLayout) {
                val wrapper = digitsWrapper.getChildAt(j) as ConstraintLayout
                val subComp = wrapper.getChildAt(0)
                if (subComp is EditText) {
                    pinEditArray.add(j, subComp)
                    pinEditArray[j].addTextChangedListener(this)
                    // Backspace pressed on an already empty box at position j > 0 moves focus back
                    // and empties box j - 1, so one press deletes the previous digit. Returning
                    // false lets the box still handle the key itself.
                    pinEditArray[j].setOnKeyListener { _, keyCode, event ->
                        if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
                            when (j) {
                                0 -> {
                                    //nothing, already in first position
                                }
                                else -> {
                                    when {
                                        pinEditArray[j].editableText.isNullOrBlank() || pinEditArray[j].editableText.isNullOrEmpty() -> {
                                            pinEditArray[j].setBackgroundResource(R.drawable.bordered_grey_with_white_bg)
                                            pinEditArray[j].clearFocus()
                                            pinEditArray[j - 1].requestFocus()
                                            pinEditArray[j - 1].setSelection(pinEditArray[j - 1].length())
                                            pinEditArray[j - 1].setText("")
                                        }
                                        else -> {
                                        }
                                    }
                                    // Every backspace after the first box resets the generatePin
                                    // accumulator, whether or not focus moved.
                                    password = ""
                                }
                            }
                        }
                        false
                    }

                    // Highlights only the focused box and greys all the others, so one highlighted
                    // border remains even when focus jumps over several boxes.
                    pinEditArray[j].onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
                        if (hasFocus) {
                            view.setBackgroundResource(R.drawable.bordered_primary_with_white_bg)

                            //Set gray where the focus is moved from
                            val otherPinEditArray = pinEditArray.filter { it != view }
                            for (editText in otherPinEditArray) {
                                editText.setBackgroundResource(R.drawable.bordered_grey_with_white_bg)
                            }
                        } else {
                            view.setBackgroundResource(R.drawable.bordered_grey_with_white_bg)
                        }
                    }

                    // Touching a box empties it, so the next key replaces the digit. Returning
                    // false keeps the normal focus and cursor handling; the clearing fires
                    // afterTextChanged with empty text, which moves nothing.
                    pinEditArray[j].setOnTouchListener { _, _ ->
                        pinEditArray[j].text.clear()
                        false
                    }

                }
            }
        }
        // The first box starts focused; this throws if the wrapper held no box.
        pinEditArray[0].requestFocus()
    }

    /**
     * Each character of the email code goes into the box with the same index, so the code must
     * have at least as many characters as there are boxes; extra characters are ignored.
     */
    private fun onOpen() {
        // Check if fragment is opened from the email confirmation activity
        if (passwordFromIntent.isNullOrEmpty().not()) {
            pinEditArray.forEachIndexed { index, editText ->
                editText.setText(passwordFromIntent!![index].toString())
            }
            // The subtitle changes to the text for a code received after a reset.
            subHeaderText.text = getString(R.string.insert_code_after_reset)
        }

        // Every box is masked at open, which matches the initial showed = true state.
        pinEditArray.forEach {
            it.transformationMethod = PasswordTransformationMethod()
        }
    }

    /**
     * Fills the boxes only when showPincode is set and the number on this screen equals the last
     * logged user's mobile. With showPincode set and a different number the boxes are cleared;
     * with showPincode unset nothing changes. The stored PIN is read by box index, so it must be
     * at least as long as the row.
     */
    private fun fillEditTextWithLastUser() {
        lastLoggedUser = UserDAO.getLastLoggedUserClone()
        lastLoggedUser?.let { lastLoggedUser ->
            val pinCode = lastLoggedUser.pinCode
            if (showPincode) {
                if (phoneNumberWithPrefix == this.lastLoggedUser?.mobile) {
                    //update view with text
                    pinEditArray.forEachIndexed { index, editText ->
                        if (!pinCode.isNullOrBlank() || !pinCode.isNullOrEmpty()) {
                            editText.setText(pinCode!![index].toString())
                        } else {
                            editText.setText("")
                        }
                    }
                } else {
                    //keep view empty
                    clearPinInput()
                }
            }
        }
    }

    /**
     * false restores the mask and the show icon; true removes the transformation, so the digits
     * appear, and swaps in the hide icon.
     */
    private fun refreshShowPasswordIcon(show: Boolean) {
        when (show) {
            false -> {
                showPassword.setImageDrawable(resources.getDrawable(R.drawable.show_password))
                pinEditArray.forEach {
                    it.transformationMethod = PasswordTransformationMethod()
                }
            }
            else -> {
                pinEditArray.forEach {
                    it.transformationMethod = null
                }
                showPassword.setImageDrawable(resources.getDrawable(R.drawable.dont_show_password))
            }
        }
    }

    private fun setupListeners() {
        toolbar.setNavigationOnClickListener {
            // The toolbar arrow behaves like the system back key, going through the activity.
            activity?.onBackPressed()
        }
        showPassword.setOnClickListener {
            // The current flag is applied first and then flipped, so the first tap reveals the
            // digits and the next one masks them again.
            refreshShowPasswordIcon(showed)
            showed = !showed
        }
        loginButton.setOnClickListener {
            // generatePin appends to password, so the field is emptied before every attempt.
            password = ""
            val pinCode = generatePin()
            if (passwordFromIntent == null) {
                // Only a row with no digits is rejected here. In the email flow the typed boxes
                // are ignored and the code from the link is sent.
                if (pinCode.isEmpty() || pinCode.isBlank()) {
                    safetyCodeLoginTracking.loginSafetyCodeEmptyContinueCount = safetyCodeLoginTracking.loginSafetyCodeEmptyContinueCount + 1
                    setError(getString(R.string.custom_pin_lenght_error))
                    return@setOnClickListener
                } else {
                    loginWithCredentials(phoneNumberWithPrefix.toString(), pinCode)
                }
            } else {
                loginWithCredentialsFromEmailIntent(phoneNumberWithPrefix.toString(), passwordFromIntent.toString(), countryIsoCode.toString())
            }
        }
        // Asking for a new PIN wipes the boxes, resets their borders to grey, raises the
        // press-here counter and starts with the reCAPTCHA status check.
        sendNewPinText.setOnClickListener {
            safetyCodeLoginTracking.loginSafetyCodePressHereCount = safetyCodeLoginTracking.loginSafetyCodePressHereCount + 1
            requireActivity().hideKeyboard()
            this.clearPinInput()
            for (editText in pinEditArray) {
                editText.setBackgroundResource(R.drawable.bordered_grey_with_white_bg)
            }
            checkCaptchaAndProceed(phoneNumberWithPrefix.toString())
        }
    }

    /**
     * First stage of the new-PIN request. Offline, a full-screen dialog offers a retry that calls
     * this method again. Online, the server is asked whether reCAPTCHA is active for this action,
     * number and region. An active status with a site key goes to validateCaptchaAndProceed with
     * the challenge page; any other status skips validation; an active status without a site key
     * starts nothing.
     */
    private fun checkCaptchaAndProceed(phoneNumberWithPrefix: String) {
        when {
            requireContext().let { OSUtils.hasInternetConnection(it) }.not() -> {
                AlertDialogManager.showFullScreenErrorDialog(requireActivity(),
                    R.string.no_connection_alert_title,
                    getString(R.string.no_connection_alert_desc_for_login),
                    R.string.generic_close,
                    null,
                    R.string.retry,
                    { checkCaptchaAndProceed(phoneNumberWithPrefix) },
                    "1001")
            }
            else -> {
                val util = PhoneNumberUtil.createInstance(context)
                // A missing prefix falls back to "+39". The plus is dropped and the digits parsed,
                // so "+39" gives 39, which libphonenumber maps to the region "IT".
                val prefix = prefixText ?: "+39"
                val countryCodeValue: Int = prefix.substring(1).toInt()
                val regionCode = util.getRegionCodeForCountryCode(countryCodeValue)
                // The subscription goes into the base class's disposables together with the other
                // requests of this screen.
                disposables.add(
                    SmartVendingClient.getRecaptchaStatus(requireContext(),
                        "GET_PIN_CODE",
                        false,
                        regionCode,
                        phoneNumberWithPrefix)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe {
                        }
                        .doOnSuccess {
                        }
                        .doOnError {
                        }
                        .subscribe(
                            { recaptchaResponse ->
                                if (recaptchaResponse.status == "ACTIVE") {
                                    recaptchaResponse.recaptchaSiteKey?.let { validateCaptchaAndProceed(it, recaptchaResponse.recaptchaUrl) }
                                } else {
                                    //recaptcha not required, proceed
                                    proceedWithoutValidation()
                                }
                            },
                            { exception: Throwable ->
                                if (exception is Exception) {
                                    if (exception is HttpException) {
                                        val json = exception.response()?.errorBody()?.string()
                                        if (json != null) {
                                            if (exception.code() == 400) {
                                                exception.printStackTrace()
                                                val gson = Gson()
                                                // A malformed body gives null instead of throwing,
                                                // which then falls through to ErrorManager.
                                                val errorResponse = try {
                                                    gson.fromJson(json, ErrorResponse::class.java)
                                                } catch (parseException: JsonParseException) {
                                                    null
                                                }
                                                if (errorResponse?.error_description == ErrorCodes.INVALID_PHONE_NUMBER.toString()) {
                                                    setError(getString(R.string.fake_num_registration_error) + ". [" + getString(R.string.error_code_text) + " 1016]")
                                                } else {
                                                    ErrorManager.checkErrorMessage(exception, requireActivity(), "GET_NEW_PIN", action = {
                                                        this.checkCaptchaAndProceed(phoneNumberWithPrefix)
                                                    })
                                                }
                                            } else {
                                                ErrorManager.checkErrorMessage(exception, requireActivity(), "GET_NEW_PIN", action = {
                                                    this.checkCaptchaAndProceed(phoneNumberWithPrefix)
                                                })
                                            }
                                        } else {
                                            ErrorManager.checkErrorMessage(exception, requireActivity(), "GET_NEW_PIN", action = {
                                                this.checkCaptchaAndProceed(phoneNumberWithPrefix)
                                            })
                                        }
                                    } else {
                                        ErrorManager.checkErrorMessage(exception, requireActivity(), "GET_NEW_PIN", action = {
                                            this.checkCaptchaAndProceed(phoneNumberWithPrefix)
                                        })
                                    }
                                } else {
                                    showFullScreenGenericError("1000")
                                }
                            }
                        )
                )
            }
        }
    }

    /**
     * Path taken when reCAPTCHA is not active: no token, challenge page or action reaches the
     * request.
     */
    private fun proceedWithoutValidation() {
        checkConnectionAndProceed()
    }

    /**
     * Checks the phone number against the prefix: an invalid number shows inline error 1008, and a
     * valid one clears the error and sends the new-PIN request with whatever token, page and
     * action the caller passed. requestNewPinCode then checks the network.
     */
    private fun checkConnectionAndProceed(token: String? = null, html: String? = null, action: String? = null) {
        val phoneNumber = phoneNumberWithPrefix.toString()
        when {
            FormatUtil.phoneNumberValidWithPhoneNumLib(phoneNumber, prefixText ?: "", activity).not() -> {
                setError(getString(R.string.phone_number_invalid) + ". [" + getString(R.string.error_code_text) + " 1008]")
            }
            else -> {
                setError(null)
                requestNewPinCode(token, html, action)
            }
        }
    }

    /**
     * Turns loading on, then runs reCAPTCHA validation for the GET_PINCODE action in
     * recaptchaScope. On success the token, the challenge page and "GET_PINCODE" go to
     * checkConnectionAndProceed, and a success event is logged. On failure the error is logged and
     * a dialog with code 1017 offers to restart from the status check. Both outcomes send the
     * no-authentication event.
     */
    private fun validateCaptchaAndProceed(apiKey: String, html: String? = null) {
        // Launched in the view's lifecycle scope on the main thread, so the toggle runs on the UI
        // thread and is cancelled with the view.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            listener?.setLoading(true)
        }
        RecaptchaHelper.validateRecaptchaAndProceed(recaptchaScope, apiKey, RecaptchaHelper.Actions.GET_PINCODE, requireActivity().application, {
            listener?.setLoading(false)
            checkConnectionAndProceed(it, html, "GET_PINCODE")
            EventsLog.logEvent(
                LoggableEvents.Events.RECAPTCHA_SUCCESS, ReCaptchaData(null, phoneNumberWithPrefix)
            )
            HttpManager.getInstance().doRequest().sendNoAuthenticatedEvent()
        }, {
            listener?.setLoading(false)
            // A RecaptchaException carries its own error code and message, which both go into the
            // log and the event; other throwables give only their message.
            if (it is RecaptchaException) {
                Log.e(TAG, "Error: ${it.errorCode} ${it.errorMessage}")
                EventsLog.logEvent(LoggableEvents.Events.RECAPTCHA_ERROR, ReCaptchaData("Error: ${it.errorCode} ${it.errorMessage}", phoneNumberWithPrefix))
                HttpManager.getInstance().doRequest().sendNoAuthenticatedEvent()
            } else {
                Log.e(TAG, "Error: ${it.message}")
                EventsLog.logEvent(LoggableEvents.Events.RECAPTCHA_ERROR, ReCaptchaData(it.message, phoneNumberWithPrefix))
                HttpManager.getInstance().doRequest().sendNoAuthenticatedEvent()
            }

            // currentActivity is null only before onViewCreated has run; in that case no dialog
            // appears.
            currentActivity?.let { activity ->
                AlertDialogManager.showFullScreenErrorDialog(activity,
                    R.string.server_generic_error_title,
                    getString(R.string.login_recaptcha_sdk_failure),
                    R.string.generic_close,
                    null,
                    R.string.retry,
                    { checkCaptchaAndProceed(phoneNumberWithPrefix.toString()) },
                    "1017"
                )
            }
        })
    }

    /**
     * Typed-PIN login. isFirstLogin is true when UserDAO has no login recorded for this number.
     * The region comes from prefixText as in checkCaptchaAndProceed, but without the "+39"
     * fallback. Success raises the continue counter and hands the response to the base class's
     * checkRecoveryTransactionsAndProceed, with handleLoginSuccess as the next step.
     */
    private fun loginWithCredentials(phoneNumberWithPrefix: String, pinCode: String) {
        setError(null)
        when {
            OSUtils.hasInternetConnection(context).not() -> {
                showNoConnectionFullScreenForLogin(null, "1001")
            }
            else -> {
                val isFirstLogin = UserDAO.checkLoggedWithPhoneNumb(phoneNumberWithPrefix).not()
                val util = PhoneNumberUtil.createInstance(context)
                val countryCodeValue: Int = prefixText.toString().substring(1).toInt()
                val regionCode = util.getRegionCodeForCountryCode(countryCodeValue)

                disposables.add(
                    SmartVendingClient.loginWithCredentials(requireContext(), phoneNumberWithPrefix, pinCode, hasNfc, isFirstLogin, false, regionCode)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe {
                            listener?.setLoading(true)
                        }
                        .doOnTerminate {
                            // doOnTerminate runs after success and after error, so the indicator
                            // always goes off; doOnError repeats that on failure.
                            listener?.setLoading(false)
                        }
                        .doOnError {
                            listener?.setLoading(false)
                        }
                        .subscribe({
                            safetyCodeLoginTracking.loginSafetyCodeContinueCount = safetyCodeLoginTracking.loginSafetyCodeContinueCount + 1
                            checkRecoveryTransactionsAndProceed(
                                it, pinCode, isFirstLogin,
                                ::handleLoginSuccess
                            )
                        }, { exception: Throwable ->
                            exception.printStackTrace()
                            // A failed attempt clears the accumulator and raises the wrong-entry
                            // counter before the error is sorted.
                            password = ""
                            safetyCodeLoginTracking.loginSafetyCodeWrongTypeCount = safetyCodeLoginTracking.loginSafetyCodeWrongTypeCount + 1
                            when {
                                exception is HttpException -> {
                                    when (exception.code()) {
                                        // 503 and 507 get a dialog with code 1013 and no retry
                                        // button; other HTTP codes and all other exceptions go to
                                        // handleLoginException. Every box turns red afterwards in
                                        // each case.
                                        507, 503 -> {
                                            AlertDialogManager.showFullScreenErrorDialog(requireActivity(),
                                                R.string.server_generic_error_title,
                                                getString(R.string.server_generic_error_on_token_login),
                                                R.string.generic_close,
                                                null,
                                                null,
                                                null,
                                                "1013"
                                            )
                                        }
                                        else -> handleLoginException(exception)
                                    }
                                }
                                else -> {
                                    handleLoginException(exception)
                                }
                            }
                            errorEditText()
                        })
                )
            }
        }
    }

    /**
     * Same request as loginWithCredentials, but it sends the PIN from the email link and the ISO
     * country code as the region, so no prefix is parsed. It raises none of the tracking counters.
     * It runs from onViewCreated without a tap, and again each time the login button is pressed in
     * this flow.
     */
    private fun loginWithCredentialsFromEmailIntent(phoneNumberWithPrefix: String, pinCode: String, countryIsoCode: String) {
        setError(null)
        when {
            OSUtils.hasInternetConnection(context).not() -> {
                showNoConnectionFullScreenForLogin(null, "1001")
            }
            else -> {
                val isFirstLogin = UserDAO.checkLoggedWithPhoneNumb(phoneNumberWithPrefix).not()

                disposables.add(
                    SmartVendingClient.loginWithCredentials(requireContext(), phoneNumberWithPrefix, pinCode, hasNfc, isFirstLogin, false, countryIsoCode)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe {
                            listener?.setLoading(true)
                        }
                        .doOnTerminate {
                            listener?.setLoading(false)
                        }
                        .doOnError {
                            listener?.setLoading(false)
                        }
                        .subscribe({
                            checkRecoveryTransactionsAndProceed(
                                it, pinCode, isFirstLogin,
                                ::handleLoginSuccess
                            )
                        }, { exception: Throwable ->
                            exception.printStackTrace()
                            password = ""
                            when {
                                exception is HttpException -> {
                                    when (exception.code()) {
                                        507, 503 -> {
                                            AlertDialogManager.showFullScreenErrorDialog(requireActivity(),
                                                R.string.server_generic_error_title,
                                                getString(R.string.server_generic_error_on_token_login),
                                                R.string.generic_close,
                                                null,
                                                null,
                                                null,
                                                "1013"
                                            )
                                        }
                                        else -> handleLoginException(exception)
                                    }
                                }
                                else -> {
                                    handleLoginException(exception)
                                }
                            }
                            errorEditText()
                        })
                )
            }
        }
    }

    /**
     * Gate between a successful login response and performLogin. The buttons are disabled so the
     * screen cannot start another request meanwhile. If the additional data fails its check, the
     * whole task is closed. Otherwise additionalResult, when present, decides whether an integrity
     * token must first be verified by the server; an absent value or an odd number goes straight
     * to performLogin.
     */
    fun handleLoginSuccess(loginWithOAuth2Response: LoginWithOAuth2Response, pinCode: String, isFirstLogin: Boolean) {
        loginButton.isEnabled = false
        sendNewPinText.isEnabled = false
        showPassword.isEnabled = false

        val additionalData = loginWithOAuth2Response.additionalData
        if (!AdditionalDataUtils.checkAdditionalData(additionalData, requireContext())) {
            requireActivity().finishAndRemoveTask()
            return
        }

        if (loginWithOAuth2Response.additionalResult != null) {
            Log.i(TAG, "additionalResult ${loginWithOAuth2Response.additionalResult}")
            val additionalResultString = loginWithOAuth2Response.additionalResult
            // The value is Base64-decoded and its first two characters are parsed as an integer;
            // an even number requires the integrity check. Decoded text starting with "42" gives
            // 42 % 2 == 0, so the check runs; "37" gives 1 and logs in directly. Text shorter than
            // two characters, or not starting with two digits, throws here.
            val data = Base64.decode(additionalResultString, Base64.DEFAULT)
            val num = String(data, Charsets.UTF_8).substring(0, 2)
            val checkAdditionalResult = num.toInt() % 2 == 0
            if (checkAdditionalResult) {
                // appContext is set in onAttach; if it were null, no branch would run and the
                // login would stop here.
                appContext?.let { context ->
                    IntegrityManager(context, additionalResultString, {
                        when (it) {
                            is IntegrityTokenResponse.Success -> {
                                // The token goes to the server with the new access token and user
                                // id. Only a result of exactly "ok" continues to performLogin; any
                                // other result leaves the screen as it is.
                                disposables.add(
                                    SmartVendingClient.checkAdditionalResult(
                                        context,
                                        it.token,
                                        loginWithOAuth2Response.accessToken,
                                        loginWithOAuth2Response.userProfile.userId.toString(),
                                        null
                                    )
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribeOn(Schedulers.io())
                                        .doOnSubscribe {
                                            listener?.setLoading(true)
                                        }
                                        .doOnTerminate {
                                            listener?.setLoading(false)
                                        }
                                        .doOnError {
                                            listener?.setLoading(false)
                                        }
                                        .subscribe({
                                            if (it.result != null && it.result == "ok") {
                                                performLogin(loginWithOAuth2Response, isFirstLogin, pinCode)
                                            }
                                        }, {
                                            it.printStackTrace()
                                            // A wrapped failure is judged by its first cause, as a plain one is.
                                            val cause = (it as? CompositeException)?.exceptions?.firstOrNull() ?: it
                                            // A 401 closes the task. Any other failure offers a
                                            // dialog whose button runs this whole method again,
                                            // which asks for a new integrity token.
                                            if (cause is HttpException && cause.code() == 401) {
                                                requireActivity().finishAndRemoveTask()
                                            } else {
                                                AlertDialogManager.showFullScreenErrorDialog(requireActivity(),
                                                    R.string.generic_something_went_wrong_error,
                                                    getString(R.string.generic_temporary_error_retry),
                                                    R.string.generic_got_it_button,
                                                    { handleLoginSuccess(loginWithOAuth2Response, pinCode, isFirstLogin) },
                                                    null,
                                                    null,
                                                    null
                                                )
                                            }
                                        })
                                )
                            }
                            is IntegrityTokenResponse.Loading -> {
                                // While it works, the integrity manager drives the loading
                                // indicator itself.
                                listener?.setLoading(it.isLoading)
                            }
                            is IntegrityTokenResponse.StoreError -> {
                                // Shows the dialog and logs out at once with false; the dialog
                                // button logs out again with true. The dialog shows the error code
                                // from the response.
                                AlertDialogManager.showFullScreenErrorDialog(
                                    requireActivity(), title = R.string.mandatory_play_store,
                                    description = getString(R.string.play_store_disabled_error),
                                    positiveButtonText = R.string.generic_got_it_button, {
                                        HttpManager.getInstance().doRequest().doLogout(true)
                                    }, null,
                                    {},
                                    it.errorCode
                                )
                                HttpManager.getInstance(requireContext()).doRequest().doLogout(false)
                            }
                            is IntegrityTokenResponse.Attack -> {
                                // Closes the task without a message.
                                requireActivity().finishAndRemoveTask()
                            }
                            is IntegrityTokenResponse.TryGetUpdateError -> {
                                // Unlike the store error, no logout happens until the dialog
                                // button is pressed.
                                AlertDialogManager.showFullScreenErrorDialog(
                                    requireActivity(), title = R.string.mandatory_play_update,
                                    description = getString(R.string.play_store_outdated_error),
                                    positiveButtonText = R.string.generic_got_it_button,
                                    { HttpManager.getInstance().doRequest().doLogout(true) }, null,
                                    {},
                                    it.errorCode
                                )
                            }
                            is IntegrityTokenResponse.NoPlayAccount -> {
                                AlertDialogManager.showFullScreenErrorDialog(
                                    requireActivity(), R.string.mandatory_play_account,
                                    getString(R.string.play_store_no_account_found),
                                    R.string.generic_got_it_button,
                                    { HttpManager.getInstance().doRequest().doLogout(true) },
                                    null,
                                    null,
                                    it.errorCode
                                )
                            }
                            is IntegrityTokenResponse.ProceedWithoutValidation -> {
                                Log.i(TAG, "proceeding with no validation")
                                // The manager allowed the login without a token, so the server
                                // check is skipped.
                                performLogin(loginWithOAuth2Response, isFirstLogin, pinCode)
                            }
                            else -> {
                                Log.i(TAG, "IntegrityTokenResponse is not success")
                                // Any other response type closes the task.
                                requireActivity().finishAndRemoveTask()
                            }
                        }
                    }, loginWithOAuth2Response.sequence)
                }
            } else {
                Log.i(TAG, "additionalResult check failed, proceed with flat login procedure")
                performLogin(loginWithOAuth2Response, isFirstLogin, pinCode)
            }
        } else {
            Log.i(TAG, "additionalResult is null, proceed with flat login procedure")
            performLogin(loginWithOAuth2Response, isFirstLogin, pinCode)
        }
    }

    /**
     * finalize login action with data checking
     * @param loginWithOAuth2Response
     * @param isFirstLogin
     * @param pinCode
     */
    private fun performLogin(loginWithOAuth2Response: LoginWithOAuth2Response, isFirstLogin: Boolean, pinCode: String) {
        response = loginWithOAuth2Response
        this.isFirstLogin = isFirstLogin
        appContext?.let {
            AnalyticsManager.getInstance(it).logFirebaseOnBoardingLogin("phone")
            PushNotificationManager.sendPushTokenToServer(it)
        }
        Realm.getDefaultInstance().use { realm ->
            SharedPreferenceManager.get().save("SHOW_FOOTER_MESSAGE", true)
            SharedPreferenceManager.get().save("LOGOUT_FOR_CHANGE_PASSWORD", false)
            val profileImgLink = loginWithOAuth2Response.userProfile.profileImgLink
            // The profile image address joins a server base, read from the "vending.server" system
            // property or its default, with the profile image link. Invalidating that address in
            // Picasso's cache makes the next load fetch the image again.
            val url = "${System.getProperty("vending.server", "https://vendingapp.example:443")}/smart-vending-webapp/rest/oauth2/app-service/${profileImgLink}"
            val uri: Uri = Uri.parse(url)
            Picasso.get().invalidate(uri)
            val userId = loginWithOAuth2Response.userProfile.userId.toString()

            // The wallet prefix pattern goes both to BleConnectionRegex for use now and to
            // preferences under LAST_MULTI_WALLET_REGEX.
            BleConnectionRegex.value = loginWithOAuth2Response.userProfile.walletPrefixesRegex
            SharedPreferenceManager.get().save("LAST_MULTI_WALLET_REGEX", loginWithOAuth2Response.userProfile.walletPrefixesRegex)

            // Stores the profile, PIN, tokens, expiry and flags, then updates the user from the
            // whole response; both calls run before isUserLoggedIn is checked below.
            UserDAO.saveUserFirstLoginData(loginWithOAuth2Response.userProfile, pinCode, loginWithOAuth2Response.accessToken, loginWithOAuth2Response.refreshToken, loginWithOAuth2Response.expiresIn, loginWithOAuth2Response.qrCodeEnabled, loginWithOAuth2Response.accountDeletionThreshold)
            UserDAO.updateUserDataAfterLogin(loginWithOAuth2Response)

            // The local database is sent only when the server asks for it and a user counts as
            // logged in after the saves above.
            if (UserDAO.isUserLoggedIn() && loginWithOAuth2Response.userProfile.forceSendLocalDb == true) {
                sendDBBackUpToServer(loginWithOAuth2Response.userProfile.userId, hasNfc)
            }
            // Runs only when a current wallet exists. Each returned wallet with the same brand and
            // a non-empty service list sets analytics properties, the last being whether any
            // service type is named STARS. The !! means wallets must be non-null in this case.
            val currentWallet = UserWalletDAO.getCurrentWallet(realm)
            if (currentWallet != null) {
                for (wallet: UserWallet in loginWithOAuth2Response.userProfile.wallets!!) {
                    if (wallet.walletBrand == currentWallet.walletBrand) {
                        if (wallet.walletServicesList != null && wallet.walletServicesList.isNotEmpty()) {
                            AnalyticsManager.getInstance(context).logFirebaseSetPropertiesAfterToken(
                                wallet.walletMainOfficeCod,
                                loginWithOAuth2Response.userProfile.userPrivacy.isPersonalDataElaboration.toString(),
                                loginWithOAuth2Response.userProfile.userPrivacy.isPromotionalCommunication.toString(),
                                wallet.walletServicesList.any { it.type?.name == "STARS" }.toString()
                            )
                        }
                    }
                }
            }

            // Logs the app-init event with both flags false and the start-check value from
            // SmartVendingApplication.
            EventsLog.logEvent(
                LoggableEvents.Events.APP_INIT, AppInitData(
                    isUserClientCertInMemory = false, hasFingerPrint = false,
                    null,
                    null,
                    SmartVendingApplication.startCheckEnv
                )
            )
            // Navigation starts while the Realm instance is still open; it is closed once
            // proceedWithNavigation returns.
            proceedWithNavigation(loginResponse = loginWithOAuth2Response, userId, isFirstLogin)
        }

    }

    /**
     * Proceed with the current user onboarding step
     */
    fun proceedWithNavigation(loginResponse: LoginWithOAuth2Response, userId: String, isFirstLogin: Boolean) {
        when (loginResponse.userProfile.registrationStatus) {
            "USER_INFO_NOT_CONFIRMED" -> {
                if (loginResponse.userProfile.hasToInsertCustomPinCode()) {
                    val updateUserPinCodeIntent = Intent(requireContext(), UpdateUserPinActivity::class.java)
                    updateUserPinCodeIntent.putExtra(
                        "disableBackNavigation",
                        true
                    )
                    startActivityForResult(updateUserPinCodeIntent, 1)
                } else {
                    goToConfirmEmailActivity(userId)
                }
            }
            "ONBOARDING_CREATE_WALLET" -> {
                goToOnBoardingCreateWalletActivity()
            }
            "ONBOARDING_LEGAL_CONTENT" -> {
                goToOnBoardingLegalContentActivity()
            }
            "REGISTRATION_COMPLETED" -> {
                cleanOldTransaction()
                sendEventLogOnLogin(hasNfc)
                goToMainPageActivity(loginResponse.userProfile.userPrivacy, isFirstLogin, loginResponse.userProfile.newUser, loginResponse.profileCompleteAction, loginResponse.userProfile.hasToInsertCustomPinCode())
            }
            else -> {
                Log.w(
                    TAG, "Registration status not handled.")
                showFullScreenGenericError()
            }
        }
    }

    /**
     * Goes on only for request code 1 with RESULT_OK; a cancelled PIN update leaves the user on
     * this screen. The user id is read back from UserDAO, because the id passed to
     * proceedWithNavigation is not kept.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            val userId = UserDAO.getUserId()
            goToConfirmEmailActivity(userId)
        }
    }

    /**
     * Sends the new-PIN request with the reCAPTCHA token, if any, and no send channel. A "ko"
     * reply with a message is a refusal: RECAPTCHA_ERROR restarts from the status check,
     * CHALLENGE_REQUIRED opens the visual challenge when a page is known, and any other message is
     * shown inline. PIN_SELECT_SEND_CHANNEL leads to requestPinAfterReset. Any other reply means a
     * PIN was sent by email or by phone.
     */
    private fun requestNewPinCode(token: String? = null, html: String? = null, action: String? = null, fromVisualChallenge: Boolean = false) {
        when {
            OSUtils.hasInternetConnection(context).not() -> {
                showNoConnectionFullScreenForLogin(null, "1001")
            }
            else -> {
                val util = PhoneNumberUtil.createInstance(context)
                val countryCodeValue: Int = prefixText.toString().substring(1).toInt()
                val regionCode = util.getRegionCodeForCountryCode(countryCodeValue)
                disposables.add(
                    SmartVendingClient.sendNewPin(requireContext(), phoneNumberWithPrefix.toString(), regionCode, token, null,
                        null, fromVisualChallenge)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe {
                            listener?.setLoading(true)
                        }
                        .doOnTerminate {
                            listener?.setLoading(false)
                        }
                        .doOnError {
                            listener?.setLoading(false)
                        }
                        //end-point returns 204
                        .onErrorComplete { throwable ->
                            throwable is HttpException && throwable.code() == 204
                        }
                        .subscribe({
                            if (it.result == "ko") {
                                // A "ko" reply without a message does nothing.
                                if (it.message != null && !it.message.isNullOrEmpty()) {
                                    when {
                                        it.message == "RECAPTCHA_ERROR" -> {
                                            AlertDialogManager.showFullScreenErrorDialog(requireActivity(),
                                                R.string.server_generic_error_title,
                                                getString(R.string.login_recaptcha_sdk_failure),
                                                R.string.generic_close,
                                                null,
                                                R.string.retry,
                                                { checkCaptchaAndProceed(phoneNumberWithPrefix.toString()) },
                                                "1019"
                                            )
                                        }
                                        it.message == "CHALLENGE_REQUIRED" -> {
                                            // With no challenge page nothing is shown. A solved
                                            // challenge repeats this request with the new token
                                            // and fromVisualChallenge set to true; a challenge
                                            // error shows the 1019 dialog without retry, and
                                            // cancel does nothing.
                                            if (!html.isNullOrEmpty() || !html.isNullOrBlank()) {
                                                listener?.onGoToRecaptchaChallenge(html, action ?: "", { token -> requestNewPinCode(token, html, action, true) }, {
                                                    AlertDialogManager.showFullScreenErrorDialog(requireActivity(),
                                                        R.string.server_generic_error_title,
                                                        getString(R.string.login_recaptcha_sdk_failure),
                                                        R.string.generic_close,
                                                        null,
                                                        null,
                                                        null,
                                                        "1019"
                                                    )
                                                }, {})
                                            }
                                        }
                                        else -> {
                                            // Without an error code the message is shown alone;
                                            // otherwise the code is appended, so the message
                                            // "Blocked" with code "77" gives "Blocked[" + the
                                            // error-code label + "77]".
                                            when {
                                                it.errorCode.isNullOrEmpty() -> {
                                                    setError(it.message)
                                                }
                                                it.errorCode.isNullOrBlank() -> {
                                                    setError(it.message)
                                                }
                                                else -> {
                                                    setError(it.message + "[" + getString(R.string.error_code_text) + it.errorCode + "]")
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (it.result == "PIN_SELECT_SEND_CHANNEL") {
                                // The SMS channel's own message is used when it is present and
                                // non-empty; when several SMS entries have one, the last wins. The
                                // string resource is the fallback.
                                var smsConfirmMsg = ""
                                if (it.pinCodeSendChannels != null && it.pinCodeSendChannels.isNotEmpty()) {
                                    for (i in it.pinCodeSendChannels) {
                                        if (i.channelValue == SMS) {
                                            if (i.channelMessage != null && i.channelMessage.isNotEmpty()) {
                                                smsConfirmMsg = i.channelMessage
                                            }
                                        }
                                    }
                                }
                                if (smsConfirmMsg.isEmpty()) {
                                    smsConfirmMsg = getString(R.string.reset_pin_by_sms_warning)
                                }
                                // When the only channel is SMS, no choice is offered. Otherwise a
                                // dialog lets the user pick email or SMS, whatever the channel
                                // list holds.
                                if (it.pinCodeSendChannels != null && it.pinCodeSendChannels.isNotEmpty() && it.pinCodeSendChannels.size == 1 && it.pinCodeSendChannels[0].channelValue == SMS) {
                                    requestPinAfterReset(token, SMS, smsConfirmMsg, html, action, fromVisualChallenge)
                                } else {
                                    val activity = requireActivity()
                                    AlertDialogManager.showFullScreenErrorDialog(
                                        activity,
                                        R.string.reset_pin_warning_popup,
                                        "",
                                        R.string.send_email, {
                                            requestPinAfterReset(token, EMAIL, smsConfirmMsg, html, action, fromVisualChallenge)
                                        },
                                        R.string.send_sms, {
                                            requestPinAfterReset(token, SMS, smsConfirmMsg, html, action, fromVisualChallenge)
                                        },
                                        null
                                    )
                                }
                            } else {
                                // A PIN sent by email opens UpdateUserPinActivity with the prefix,
                                // the number and the masked email. A PIN sent by phone only shows
                                // a notice, with the validity hours formatted in when the server
                                // gives them.
                                if (it.isPinCodeSentByEmail) {
                                    AnalyticsManager.getInstance(requireContext()).logFirebaseNewUnlockCodeRequested("email")
                                    val intent = Intent(requireContext(), UpdateUserPinActivity::class.java)
                                    intent.putExtra("FROM_SECURITY", "FROM_SECURITY")
                                    intent.putExtra("userInfo", bundleOf(Pair("prefix", prefixText), Pair("phoneNumber", phoneNumberWithPrefix), Pair("maskedMail", it.userEmail)))
                                    startActivity(intent)
                                } else {
                                    AnalyticsManager.getInstance(requireContext()).logFirebaseNewUnlockCodeRequested("phone")
                                    if (it.pinCodeValidityHours != null) {
                                        val activity = requireActivity()
                                        AlertDialogManager.showNewAlertDialog(
                                            activity,
                                            Alert.SimpleWithMessage(
                                                R.string.notice_dialog_title,
                                                String.format(
                                                    getString(R.string.pin_code_with_validity_message), it.pinCodeValidityHours
                                                ),
                                                R.string.generic_got_it_button, {}, null, {}
                                            )
                                        )
                                    } else {
                                        val activity = requireActivity()
                                        AlertDialogManager.showNewAlertDialog(
                                            activity,
                                            Alert.SimpleWithMessage(
                                                R.string.notice_dialog_title,
                                                getString(R.string.pin_code_with_no_validity_message),
                                                R.string.generic_got_it_button, {}, null, {}
                                            )
                                        )
                                    }
                                }
                            }
                        }, { e ->
                            when (e) {
                                is Exception -> {
                                    // Non-HTTP exceptions go to ErrorManager with a retry from the
                                    // status check. HTTP 400 shows inline error 1022, 404 shows
                                    // 1018, and other codes go to ErrorManager. A Throwable that
                                    // is not an Exception is ignored.
                                    when (e) {
                                        !is HttpException -> ErrorManager.checkErrorMessage(e, requireActivity(), "LOGIN_PRESS", action = {
                                            this.checkCaptchaAndProceed(phoneNumberWithPrefix.toString())
                                        })
                                        is HttpException -> {
                                            when (e.code()) {
                                                400 -> {
                                                    setError(getString(R.string.fake_num_registration_error) + ". [" + getString(R.string.error_code_text) + " 1022]")
                                                }
                                                404 -> {
                                                    setError(getString(R.string.login_pin_not_valid_error_description) + " [" + getString(R.string.error_code_text) + " 1018]")
                                                }
                                                else -> {
                                                    ErrorManager.checkErrorMessage(e, requireActivity(), "LOGIN_PRESS", action = {
                                                        this.checkCaptchaAndProceed(phoneNumberWithPrefix.toString())
                                                    })
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }, {
                            // Runs when the request completes without a value, including the 204
                            // case above; the subtitle switches to the email sign-up text.
                            subtitleText.text = getString(R.string.pincode_signup_with_email_subtitle)
                        })
                )
            }
        }
    }

    /**
     * Sends the PIN through the channel the user picked. EMAIL sends at once and, unless refused,
     * opens UpdateUserPinActivity with the masked email and msg. Any other channel, here SMS,
     * first shows msg in a confirmation dialog and sends only on confirm, passing false as the
     * fifth argument where the email path passes null. Refusals and errors are handled as in
     * requestNewPinCode.
     */
    private fun requestPinAfterReset(token: String? = null,
                                     pinCodeSendChannel: String,
                                     msg: String,
                                     html: String? = null,
                                     action: String? = null,
                                     fromVisualChallenge: Boolean = false) {

        // The network is checked before sending by email; for SMS it is checked only when the user
        // confirms.
        if (pinCodeSendChannel == EMAIL) {
            if (OSUtils.hasInternetConnection(context)) {
                val util = PhoneNumberUtil.createInstance(context)
                val countryCodeValue: Int = prefixText.toString().substring(1).toInt()
                val regionCode = util.getRegionCodeForCountryCode(countryCodeValue)
                disposables.add(
                    SmartVendingClient.sendNewPin(requireContext(), phoneNumberWithPrefix.toString(), regionCode, token, null,
                        pinCodeSendChannel, fromVisualChallenge)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe {
                            listener?.setLoading(true)
                        }
                        .doOnTerminate {
                            listener?.setLoading(false)
                        }
                        .doOnError {
                            listener?.setLoading(false)
                        }
                        //end-point returns 204
                        .onErrorComplete { throwable ->
                            throwable is HttpException && throwable.code() == 204
                        }
                        .subscribe({
                            if (it.result == "ko") {
                                if (it.message != null && !it.message.isNullOrEmpty()) {
                                    when {
                                        it.message == "RECAPTCHA_ERROR" -> {
                                            AlertDialogManager.showFullScreenErrorDialog(requireActivity(),
                                                R.string.server_generic_error_title,
                                                getString(R.string.login_recaptcha_sdk_failure),
                                                R.string.generic_close,
                                                null,
                                                R.string.retry,
                                                { checkCaptchaAndProceed(phoneNumberWithPrefix.toString()) },
                                                "1019"
                                            )
                                        }
                                        it.message == "CHALLENGE_REQUIRED" -> {
                                            if (!html.isNullOrEmpty() || !html.isNullOrBlank()) {
                                                // The retry keeps the same channel and message. For
                                                // SMS this means the confirmation dialog appears
                                                // again before the repeated request.
                                                listener?.onGoToRecaptchaChallenge(html, action ?: "", { t -> requestPinAfterReset(t, pinCodeSendChannel, msg, html, action, true) }, {
                                                    AlertDialogManager.showFullScreenErrorDialog(requireActivity(),
                                                        R.string.server_generic_error_title,
                                                        getString(R.string.login_recaptcha_sdk_failure),
                                                        R.string.generic_close,
                                                        null,
                                                        null,
                                                        null,
                                                        "1019"
                                                    )
                                                }, {})
                                            }
                                        }
                                        else -> {
                                            when {
                                                it.errorCode.isNullOrEmpty() -> {
                                                    setError(it.message)
                                                }
                                                it.errorCode.isNullOrBlank() -> {
                                                    setError(it.message)
                                                }
                                                else -> {
                                                    setError(it.message + "[" + getString(R.string.error_code_text) + it.errorCode + "]")
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Unlike the SMS path, success here leads to the PIN update
                                // screen, and msg goes along as smsMessage.
                                AnalyticsManager.getInstance(requireContext()).logFirebaseNewUnlockCodeRequested("email")
                                val intent = Intent(requireContext(), UpdateUserPinActivity::class.java)
                                intent.putExtra("FROM_SECURITY", "FROM_SECURITY")
                                intent.putExtra(
                                    "userInfo",
                                    bundleOf(Pair("prefix", prefixText), Pair("phoneNumber", phoneNumberWithPrefix), Pair("maskedMail", it.userEmail), Pair("smsMessage", msg))
                                )
                                startActivity(intent)
                            }
                        }, { e ->
                            when (e) {
                                is Exception -> {
                                    when (e) {
                                        !is HttpException -> ErrorManager.checkErrorMessage(e, requireActivity(), "LOGIN_PRESS", action = {
                                            this.checkCaptchaAndProceed(phoneNumberWithPrefix.toString())
                                        })
                                        is HttpException -> {
                                            when (e.code()) {
                                                400 -> {
                                                    setError(getString(R.string.fake_num_registration_error) + ". [" + getString(R.string.error_code_text) + " 1022]")
                                                }
                                                404 -> {
                                                    setError(getString(R.string.login_pin_not_valid_error_description) + " [" + getString(R.string.error_code_text) + " 1018]")
                                                }
                                                else -> {
                                                    ErrorManager.checkErrorMessage(e, requireActivity(), "LOGIN_PRESS", action = {
                                                        this.checkCaptchaAndProceed(phoneNumberWithPrefix.toString())
                                                    })
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }, {
                            subtitleText.text = getString(R.string.pincode_signup_with_email_subtitle)
                        })
                )
            } else {
                showNoConnectionFullScreenForLogin(null, "1001")
            }
        } else {
            // Only EMAIL and SMS are ever passed to this method, so this branch is the SMS one.
            val activity = requireActivity()
            AlertDialogManager.showFullScreenErrorDialog(
                activity,
                R.string.warning, msg,
                R.string.generic_confirm_button, {
                    when {
                        // Checked when the user confirms, not when the dialog opens.
                        OSUtils.hasInternetConnection(context) -> {
                            val util = PhoneNumberUtil.createInstance(context)
                            val countryCodeValue: Int = prefixText.toString().substring(1).toInt()
                            val regionCode = util.getRegionCodeForCountryCode(countryCodeValue)
                            disposables.add(
                                SmartVendingClient.sendNewPin(requireContext(), phoneNumberWithPrefix.toString(), regionCode, token, false, pinCodeSendChannel, fromVisualChallenge)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeOn(Schedulers.io())
                                    .doOnSubscribe {
                                        listener?.setLoading(true)
                                    }
                                    .doOnTerminate {
                                        listener?.setLoading(false)
                                    }
                                    .doOnError {
                                        listener?.setLoading(false)
                                    }
                                    //end-point returns 204
                                    .onErrorComplete { throwable ->
                                        throwable is HttpException && throwable.code() == 204
                                    }
                                    .subscribe({
                                        if (it.result == "ko") {
                                            if (it.message != null && !it.message.isNullOrEmpty()) {
                                                when {
                                                    it.message == "RECAPTCHA_ERROR" -> {
                                                        AlertDialogManager.showFullScreenErrorDialog(requireActivity(),
                                                            R.string.server_generic_error_title,
                                                            getString(R.string.login_recaptcha_sdk_failure),
                                                            R.string.generic_close,
                                                            null,
                                                            R.string.retry,
                                                            { checkCaptchaAndProceed(phoneNumberWithPrefix.toString()) },
                                                            "1019"
                                                        )
                                                    }
                                                    it.message == "CHALLENGE_REQUIRED" -> {
                                                        if (!html.isNullOrEmpty() || !html.isNullOrBlank()) {
                                                            listener?.onGoToRecaptchaChallenge(html, action ?: "", { t -> requestPinAfterReset(t, pinCodeSendChannel, msg, html, action, true) },
                                                                {
                                                                    AlertDialogManager.showFullScreenErrorDialog(requireActivity(),
                                                                        R.string.server_generic_error_title,
                                                                        getString(R.string.login_recaptcha_sdk_failure),
                                                                        R.string.generic_close,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        "1019"
                                                                    )
                                                                },
                                                                {})
                                                        }
                                                    }
                                                    else -> {
                                                        when {
                                                            it.errorCode.isNullOrEmpty() -> {
                                                                setError(it.message)
                                                            }
                                                            it.errorCode.isNullOrBlank() -> {
                                                                setError(it.message)
                                                            }
                                                            else -> {
                                                                setError(it.message + "[" + getString(R.string.error_code_text) + it.errorCode + "]")
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            // A PIN sent by SMS only shows a notice, with the
                                            // validity hours formatted in when the server gives
                                            // them.
                                            AnalyticsManager.getInstance(requireContext()).logFirebaseNewUnlockCodeRequested("phone")
                                            if (it.pinCodeValidityHours != null) {
                                                val activity = requireActivity()
                                                AlertDialogManager.showNewAlertDialog(
                                                    activity,
                                                    Alert.SimpleWithMessage(
                                                        R.string.notice_dialog_title,
                                                        String.format(
                                                            getString(R.string.pin_code_with_validity_message), it.pinCodeValidityHours
                                                        ),
                                                        R.string.generic_got_it_button, {}, null, {}
                                                    )
                                                )
                                            } else {
                                                val activity = requireActivity()
                                                AlertDialogManager.showNewAlertDialog(
                                                    activity,
                                                    Alert.SimpleWithMessage(
                                                        R.string.notice_dialog_title,
                                                        getString(R.string.pin_code_with_no_validity_message),
                                                        R.string.generic_got_it_button, {}, null, {}
                                                    )
                                                )
                                            }
                                        }
                                    }, { e ->
                                        when (e) {
                                            is Exception -> {
                                                when (e) {
                                                    !is HttpException -> ErrorManager.checkErrorMessage(e, requireActivity(), "LOGIN_PRESS", action = {
                                                        this.checkCaptchaAndProceed(phoneNumberWithPrefix.toString())
                                                    })
                                                    is HttpException -> {
                                                        when (e.code()) {
                                                            400 -> {
                                                                setError(getString(R.string.fake_num_registration_error) + ". [" + getString(R.string.error_code_text) + " 1022]")
                                                            }
                                                            404 -> {
                                                                setError(getString(R.string.login_pin_not_valid_error_description) + " [" + getString(R.string.error_code_text) + " 1018]")
                                                            }
                                                            else -> {
                                                                ErrorManager.checkErrorMessage(e, requireActivity(), "LOGIN_PRESS", action = {
                                                                    this.checkCaptchaAndProceed(phoneNumberWithPrefix.toString())
                                                                })
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }, {
                                        subtitleText.text = getString(R.string.pincode_signup_with_email_subtitle)
                                    })
                            )
                        }
                        else -> {
                            showNoConnectionFullScreenForLogin(null, "1001")
                        }
                    }
                },
                R.string.generic_cancel, {}, null
            )
        }
    }

    /**
     * A non-empty message turns every box red and shows the text. Null or empty hides the text
     * with INVISIBLE, which keeps its space in the layout, and leaves the box borders as they are.
     */
    override fun setError(error: String?) {
        if (error.isNullOrEmpty().not()) {
            errorText.text = error
            for (editText in pinEditArray) {
                editText.setBackgroundResource(R.drawable.bordered_red_with_white_bg)
            }
            errorText.visibility = View.VISIBLE
        } else {
            errorText.setText("")
            errorText.visibility = View.INVISIBLE
        }
    }

    /**
     * Use this to clear the UI pin editText
     */
    fun clearPinInput() {
        // Each setText fires afterTextChanged with empty text, which moves no focus.
        for (editText in pinEditArray) {
            editText.setText("")
        }
    }

    fun clearInputs(){

    }

    companion object {
        const val SELECT_PREFIX_RC = 64
        private const val EMAIL = "EMAIL"
        private const val SMS = "SMS"
        private const val HIDE_CHAR = "*"

        private const val HAS_NFC_KEY = "HAS_NFC_KEY"
        private const val PHONE_NUMBER_WITH_PREFIX = "PHONE_NUMBER_WITH_PREFIX"
        private const val PREFIX = "PREFIX"
        private const val SHOW_PINCODE = "SHOW_PINCODE"

        const val TAG = "LoginStep2Fragment"

        /**
         * Normal entry point: it passes the dial prefix, so onCreate needs no lookup, and it
         * leaves fromEmailIntent false.
         */
        fun newInstance(hasNfc: Boolean, prefix: String, phoneNumberWithPrefix: String, showPincode: Boolean): LoginStep2Fragment {
            val fragment = LoginStep2Fragment()
            val args = Bundle().apply {
                putBoolean(HAS_NFC_KEY, hasNfc)
                putString(PHONE_NUMBER_WITH_PREFIX, phoneNumberWithPrefix)
                putString(PREFIX, prefix)
                putBoolean(SHOW_PINCODE, showPincode)
            }
            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun newInstanceFromEmail(
            hasNfc: Boolean,
            phoneNumberWithPrefix: String,
            countryIsoCode: String,
            pinCode: String
        ): LoginStep2Fragment {
            val fragment = LoginStep2Fragment()
            val args = Bundle().apply {
                putBoolean(HAS_NFC_KEY, hasNfc)
                putString(PHONE_NUMBER_WITH_PREFIX, phoneNumberWithPrefix)
                putString("countryIsoCode", countryIsoCode)
                putString("pinCode", pinCode)
            }
            fragment.arguments = args
            fragment.fromEmailIntent = true
            return fragment
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // One watcher serves every box, so numTemp holds the previous text of whichever box is
        // being edited.
        numTemp = s.toString()
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * Finds the box whose Editable is s, cuts it to one character, then moves focus. With two
     * characters the new one is kept: if the box held "5" and 7 is typed, s is "57" or "75". For
     * "57" the last character differs from numTemp, so "7" is kept; for "75" it equals numTemp, so
     * the first part, "7", is kept. That setText calls this method again with one character, which
     * moves focus forward.
     */
    override fun afterTextChanged(s: Editable?) {
        for (i in 0 until pinEditArray.size) {
            when {
                // Empty text, from clearing or deleting, skips every box, so emptying a box never
                // moves focus; text of only spaces stops the loop.
                s?.toString()?.isEmpty() ?: false -> continue
                s?.toString()?.isBlank() ?: false -> break
                s === pinEditArray[i].editableText -> {
                    when {
                        // Two or more characters mean a box that already held a digit got another
                        // one; the replacement setText calls this method again.
                        s!!.length >= 2 -> {
                            when {
                                s.toString().substring(s.length - 1, s.length) != numTemp -> pinEditArray[i].setText(
                                    s.toString().substring(s.length - 1, s.length)
                                )
                                else -> pinEditArray[i].setText(
                                    s.toString().substring(
                                        0,
                                        s.length - 1
                                    )
                                )
                            }
                        }
                        else -> {
                            // this lets us go to the next box after entering number automatic
                            when {
                                // On any box but the last, focus moves to the next box with the
                                // cursor at its end, and the loop stops. On the last box the
                                // keyboard is hidden and focus is cleared.
                                i != pinEditArray.size - 1 -> {
                                    pinEditArray[i + 1].requestFocus()
                                    pinEditArray[i + 1].setSelection(pinEditArray[i + 1].length())
                                    //Set gray where the focus is moved from
                                    pinEditArray[i].setBackgroundResource(R.drawable.bordered_grey_with_white_bg)
                                    pinEditArray[i].clearFocus()
                                    break
                                }
                                else -> {
                                    requireActivity().hideKeyboard()
                                    pinEditArray[pinEditArray.size - 1].clearFocus()
                                    pinEditArray[i].setBackgroundResource(R.drawable.bordered_grey_with_white_bg)
                                    continue
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
