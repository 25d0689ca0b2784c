/*
 * Runs the welcome screen of the login flow, where the user either types a phone number with a
 * country prefix or signs in with biometrics as the last logged-in user. The continue path goes
 * through checkCaptchaAndProceed, then validateCaptchaAndProceed or proceedWithoutValidation, then
 * checkConnectionAndProceed and userRegistration. The response from userRegistration leads to
 * sign-up, the device-ID check or login step 2 through NewWelcomeListener. The biometric path runs
 * onSuccess, loginWithCredentials and handleLoginSuccessForBiometrics, which passes an
 * additional-data and integrity gate before performLoginForBiometrics stores the session and
 * navigates. The calls share lastLoggedUser, the cached unmasked phoneNumber, editTextCleared and
 * the base class's rx disposables, and the view references are valid only between onCreateView and
 * onDestroyView.
 */
package welcome

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.biometric.BiometricManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope

import biometrics.BiometricAuthenticationListener
import biometrics.BiometricUtils

import com.binaryfork.spanny.Spanny
import com.google.android.recaptcha.RecaptchaException
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.renrafen.vending.R
import com.renrafen.vending.SmartVendingApplication
import com.renrafen.vending.databinding.FragmentNewWelcomeBinding
import com.renrafen.vending.manager.CrashlyticsManager
import com.renrafen.vending.manager.NewFullScreenAlertManager
import com.renrafen.vending.manager.accessibility.SmartVendingAccessibilityManager
import com.renrafen.vending.manager.analytics.AnalyticsManager
import com.renrafen.vending.manager.bluetooth.BleConnectionRegex
import com.renrafen.vending.manager.error.ErrorManager
import com.renrafen.vending.manager.facebook.FacebookManager
import com.renrafen.vending.manager.network.http.HttpManager
import com.renrafen.vending.manager.network.http.errors.ErrorCodes
import com.renrafen.vending.manager.network.http.errors.ErrorResponse
import com.renrafen.vending.manager.preferences.SharedPreferenceManager
import com.renrafen.vending.manager.trust.DelegateInitApp
import com.renrafen.vending.model.dto.LoginWithOAuth2Response
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.persistence.entity.clone.UserClone
import com.renrafen.vending.ui.activity.SelectCountryCodeActivity
import com.renrafen.vending.ui.device_id_check.DeviceIDActivity
import com.renrafen.vending.ui.fragment.BaseLoginFragment
import com.renrafen.vending.ui.fragment.NewWelcomeViewModel
import com.renrafen.vending.ui.onboarding.OnboardingActivity
import com.renrafen.vending.ui.update_user_pin_code.UpdateUserPinActivity
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.widget.custom.BaseLoadingListener
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.util.AdditionalDataUtils
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.NetworkConnectionMonitor
import com.renrafen.vending.util.OSUtils
import com.renrafen.vending.util.RecaptchaHelper
import com.renrafen.vending.util.Screens
import com.renrafen.vending.util.ViewUtil
import com.renrafen.vending.util.WidgetUtil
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

import java.net.HttpURLConnection
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

import login_activity.LoginActivity

import notification.PushNotificationManager
import notification.SupportManager

import retrofit2.HttpException

class NewWelcomeFragment : BaseLoginFragment(), BiometricAuthenticationListener {

    /**
     * Set in onAttach only when the host context implements NewWelcomeListener, and cleared in
     * onDetach. Every call goes through ?., so a host without the interface gets no navigation or
     * loading callbacks and no error is raised.
     */
    private var listener: NewWelcomeListener? = null
    /**
     * Application context captured on attach. The integrity gate builds its IntegrityManager from
     * this value, so that step only runs while the value is non-null.
     */
    private var appContext: Context? = null
    /**
     * Non-null only from onCreateView to onDestroyView. The binding getter below uses !!, so
     * touching binding from a callback that lands after onDestroyView throws instead of updating a
     * stale view.
     */
    private var _binding: FragmentNewWelcomeBinding? = null
    private val binding get() = _binding!!
    /**
     * Like the other lateinit view fields, this is assigned from the binding in onCreateView. It
     * is not cleared in onDestroyView, so it keeps pointing at the old view until the next
     * inflate.
     */
    private lateinit var continueButton: Button
    private lateinit var biometricButton: Button
    private lateinit var solveAProblemTextView: TextView
    /**
     * Holds the deferred sign-up navigation while userRegistration sends the user to the device-ID
     * check. The other registration outcomes reset it to null, so a callback left over from an
     * earlier attempt is not reused.
     */
    var signUpCallback: (() -> Unit)? = null

    /**
     * Prefix string returned by the country picker for request code 64. The matching selectedName
     * below is turned back into an ISO code by getCountryCode to draw the flag.
     */
    private var selectedCountry: String? = ""
    private var selectedName: String? = ""
    /**
     * Holds counters that the click listeners increment as the user acts. onStop flushes them,
     * together with the time spent on the page.
     */
    private var welcomeTracking: Screens.Welcome = Screens.Welcome
    private lateinit var splashImage: ImageView
    private lateinit var splashText: TextView
    private lateinit var prefixText: TextView
    private lateinit var flagImg: TextView
    private lateinit var phoneNumberEdit: EditText
    private lateinit var phoneNumberContainer: ConstraintLayout
    private lateinit var errorText: TextView
    private lateinit var orTxt: ConstraintLayout
    /**
     * Last login response kept by performLogin and performLoginForBiometrics. A RESULT_OK from the
     * pin-update activity (request code 1) reads the user id from here to continue to
     * goToUpdateInfoActivity.
     */
    var response: LoginWithOAuth2Response? = null
    var isFirstLogin: Boolean = false
    /**
     * Unmasked local number, captured in onResume while the field still shows plain digits. Once
     * hideNumber has masked the field with '*', getPhoneNumberWithPrefix and userRegistration read
     * this value instead of the field text.
     */
    private var phoneNumber: String? = ""
    private val viewModel: NewWelcomeViewModel by viewModels()
    /**
     * Assigned in onViewCreated and read by checkCaptchaAndProceed, loginWithCredentials,
     * userRegistration and performLoginForBiometrics. It stays null before onViewCreated runs.
     */
    private var context: Context? = null
    /**
     * Loaded from the POST_NOTIFICATION_ALERT preference in onCreateView. Both buttons of the
     * app-settings dialog in observeViewModel set that preference to true.
     */
    var postNotificationAlertShown = false

    /**
     * Registered as a property initialiser, so it exists before the fragment is created, as the
     * Activity Result API requires. The grant result is ignored: whatever the user answers, the
     * callback runs viewModel.initialize again.
     */
    private val permissionRequestLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) {
        viewModel.initialize(requireContext())
    }

    companion object {
        const val TAG = "NewWelcomeFragment"
        /**
         * Request code used with the host activity's startActivityForResult in userRegistration.
         * Because the activity starts it, the result goes to the activity's onActivityResult and
         * not to this fragment's.
         */
        private const val DEVICE_ID_CHECK = 33
        private const val HAS_NFC_KEY = "HAS_NFC_KEY"

        /**
         * Puts hasNfc into the arguments bundle so the flag survives fragment recreation. onCreate
         * reads it back into the hasNfc field.
         */
        @JvmStatic
        fun newInstance(hasNfc: Boolean) =
            NewWelcomeFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(HAS_NFC_KEY, hasNfc)
                }
            }
    }

    /**
     * Stays false when the fragment was built without arguments. It is passed to the login, backup
     * and event-log calls.
     */
    private var hasNfc = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are null only when the fragment was created without newInstance. In that case
        // the default false is kept.
        arguments?.let {
            hasNfc = it.getBoolean(HAS_NFC_KEY)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only a host implementing NewWelcomeListener becomes the listener. Any other host leaves
        // listener null.
        if (context is NewWelcomeListener) {
            listener = context
        }
        appContext = requireActivity().applicationContext
        // The base class's loadingListener is pointed at the same host object, so loading shown by
        // the base class and by this fragment drives one indicator.
        loadingListener = this.listener
    }

    override fun onDetach() {
        super.onDetach()
        // Both references are dropped so rx callbacks finishing after detach reach no host. Every
        // call site goes through ?., so these callbacks become no-ops.
        listener = null
        loadingListener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only the children of the scope are cancelled, so pending reCAPTCHA work does not reach
        // destroyed views. The scope itself stays active, and a recreated view can launch in it
        // again.
        recaptchaScope.coroutineContext.cancelChildren()
        _binding = null
    }

    /**
     * Property initialisers run at construction in declaration order, so this scope is ready
     * before any lifecycle method uses it. It is never cancelled as a whole.
     */
    private val recaptchaScope = CoroutineScope(Dispatchers.IO)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentNewWelcomeBinding.inflate(inflater, container, false)
        orTxt = binding.constraintLayout7
        continueButton = binding.continueBtn
        solveAProblemTextView = binding.solveAProblemTv
        splashImage = binding.splashImage
        splashText = binding.splashText
        biometricButton = binding.biometricAccess
        phoneNumberEdit = binding.phoneNumberEdt
        prefixText = binding.prefixTxt
        flagImg = binding.flagImg
        phoneNumberContainer = binding.phoneNumberContainer
        errorText = binding.pinErrorText

        // editTextCleared becomes true after a country is picked. On a later view creation the
        // prefix then comes from the saved TMP_COUNTRY_CODE_SELECTED preference, not from the
        // device default.
        if (!editTextCleared) {
            prefixText.setText(WidgetUtil.getCountryCodeFromIsoCode(activity))
        } else {
            prefixText.setText(
                SharedPreferenceManager.get()
                    .getString("TMP_COUNTRY_CODE_SELECTED", "")
            )
        }
        // Listeners are attached before the field is prefilled, so the text watcher already sees
        // the last user's masked number and shows the clear button.
        setupListeners()
        // The last user's number is not refilled after the user picked another country, so the
        // cleared field stays empty.
        if (!editTextCleared) fillEditTextWithLastUser()
        onOpen()

        // Read here on each view creation, so the flag reflects the preference at the time the
        // view is built.
        postNotificationAlertShown = SharedPreferenceManager.get()
            .getBoolean("POST_NOTIFICATION_ALERT", false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        context = requireContext()
        welcomeTracking.track()
        // Observers are attached before initialize, so the first checkPermission or
        // appSettingsNavigation event is handled under this view's lifecycle owner.
        observeViewModel()
        viewModel.initialize(requireContext())

        // Reloaded here even when fillEditTextWithLastUser already loaded it. It decides whether
        // biometrics are offered, and loginWithCredentials depends on it being non-null.
        lastLoggedUser = UserDAO.getLastLoggedUserClone()
        if (lastLoggedUser != null) {
            loginWithBiometrics()
        } else {
            // With no stored user there is nobody to sign in biometrically, so the biometric
            // button and the separator are hidden.
            biometricButton.visibility = View.GONE
            orTxt.visibility = View.GONE
        }
    }

    override fun onStop() {
        super.onStop()
        // Flushes the counters and the time on page whenever the screen leaves the foreground, so
        // one visit can report more than once.
        welcomeTracking.apply {
            trackTimeElapsedOnPage()
            trackFaqButton()
            trackContinueEmptyCounter()
            trackContinueInvalidCounter()
            trackContinueOkCounter()
            trackBiometricCounter()
        }
    }

    private var lastLoggedUser: UserClone? = null

    /**
     * Example: a stored mobile made of "+39" and a local number, with isoCode "IT", gives the
     * prefix "+39". The local part is then shown masked and "+39" is set as the prefix. The prefix
     * lookup must not return null, because of the !! on it.
     */
    private fun fillEditTextWithLastUser() {
        lastLoggedUser = UserDAO.getLastLoggedUserClone()
        lastLoggedUser?.let {
            val prefix =
                FormatUtil.getCountryCodeFromRegionIsoCode(it.isoCode, activity)
            // The prefix starts with '+', so only the leading country code matches the replace. A
            // null mobile gives an empty field.
            val slicedNumber: String = lastLoggedUser!!.mobile?.replace(prefix!!, "") ?: ""
            phoneNumberEdit.setText(FormatUtil.hidePhoneNumberNoPrefix(slicedNumber))
            setPrefix(prefix!!)
        }
    }

    /**
     * Re-masks the current text through hidePhoneNumberNoPrefix. An empty field is left untouched.
     * It runs from onResume and after a cancelled country picker.
     */
    private fun hideNumber() {
        phoneNumberEdit.text.toString().apply {
            if (this != "") phoneNumberEdit.setText(
                FormatUtil.hidePhoneNumberNoPrefix(
                    this
                )
            )
        }
    }

    private fun onOpen() {
        // The field takes focus on open, and setSelectAllOnFocus makes the next focus select the
        // whole text.
        phoneNumberEdit.requestFocus()
        phoneNumberEdit.setSelectAllOnFocus(true)
    }

    private fun observeViewModel() {
        viewModel.apply {
            // getContentIfNotHandledOrReturnNull hands each event out once, so a configuration
            // change that re-observes does not prompt for the permission again.
            checkPermission.observe(viewLifecycleOwner) { event ->
                event.getContentIfNotHandledOrReturnNull()?.let { permission ->
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            requireActivity(), permission
                        )
                    ) {
                        // The rationale is shown inside lifecycleScope and receives the view model
                        // (this@apply) together with the permission it is about.
                        lifecycleScope.launch { showPermissionRationale(this@apply, permission) }
                    } else {
                        // When no rationale is needed, the system dialog is requested directly.
                        // Its answer lands in permissionRequestLauncher, which re-initialises the
                        // view model.
                        permissionRequestLauncher.launch(permission)
                    }
                }
            }
            // The event only triggers a dialog. The message is built with Spanny from the main
            // string, a newline and the bold string filled with the app name, and then flattened
            // with toString.
            appSettingsNavigation.observe(viewLifecycleOwner) { event ->
                event.getContentIfNotHandledOrReturnNull()?.let { _ ->
                    AlertDialogManager.showNewAlertDialog(
                        requireActivity(),
                        Alert.SimpleWithMessage(
                            R.string.post_notification_alert_title, Spanny(
                                getString(
                                    R.string.post_notification_alert_message
                                )
                            ).append("\n")
                                .append(
                                    String.format(
                                        getString(
                                            R.string.post_notification_alert_message_bold
                                        ), getString(it.evroza.xpay.R.string.app_name)
                                    )
                                ).toString(),
                            R.string.post_notification_alert_message_negative_button, {
                                // The negative button opens the app's system settings. Like the
                                // continue button, it records POST_NOTIFICATION_ALERT as shown.
                                openAppSettings()
                                SharedPreferenceManager.get().save(
                                    "POST_NOTIFICATION_ALERT", true
                                )
                            }, R.string.continue_btn, {
                                // Continuing without opening settings still marks the alert as
                                // shown.
                                SharedPreferenceManager.get().save(
                                    "POST_NOTIFICATION_ALERT", true
                                )
                            })
                    )
                }
            }
        }
    }

    /**
     * Opens the system details page for this app's own package, built from a "package" URI with no
     * fragment. FLAG_ACTIVITY_NEW_TASK makes the settings screen start as its own task.
     */
    private fun openAppSettings() {
        startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", requireActivity().packageName, null)
            ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
    }

    override fun onResume() {
        super.onResume()

        // Matches the clear button to the text, because the field may have been filled while the
        // fragment was paused.
        if (phoneNumberEdit.text.toString().isNotEmpty()) {
            binding.clearBtn.visibility = View.VISIBLE
        } else {
            binding.clearBtn.visibility = View.GONE
        }

        // Caches the number only while it is unmasked. This must run before hideNumber at the end
        // of onResume, which replaces digits with '*'.
        if (phoneNumberEdit.text.toString() != "") {
            if (!phoneNumberEdit.text.toString().contains("*")) {
                phoneNumber = phoneNumberEdit.text.toString()
            }
        }

        // Derives the flag from the prefix. Example: "+39" becomes 39 and region "IT". 'I' (0x49)
        // gives 0x49 - 0x41 + 0x1F1E6 = 0x1F1EE, and 'T' (0x54) gives 0x1F1F9. The two regional
        // indicator symbols render as one flag.
        if (prefixText.text.toString().isNotEmpty()) {
            val phoneUtil = PhoneNumberUtil.createInstance(requireContext())
            // Expects the prefix to be '+' followed by digits. Any other text makes toInt throw
            // NumberFormatException.
            phoneUtil.getRegionCodeForCountryCode(prefixText.text.toString().replace("+", "").toInt())
                .let { countryCode ->
                    if (countryCode?.isNotEmpty() == true) {
                        val firstChar = Character.codePointAt(countryCode, 0) - 0x41 + 0x1F1E6
                        val secondChar = Character.codePointAt(countryCode, 1) - 0x41 + 0x1F1E6
                        val flagEmojiStr = String(Character.toChars(firstChar)) +
                                String(Character.toChars(secondChar))
                        binding.flagImg.text = flagEmojiStr
                    } else {
                        // "_" stands in for the flag when no region is found for the code.
                        binding.flagImg.text = "_"
                    }
                }
        } else {
            // Without a prefix, the flag comes from the default locale. Locale.getCountry can be
            // empty or a three-digit area code, and the length and letter checks send both cases
            // to the "_" placeholder.
            val countryCode = Locale.getDefault().country // returns a two-letter country code
            if (countryCode.isNotEmpty() && countryCode.length == 2 && Character.isLetter(
                    countryCode[0]
                ) && Character.isLetter(countryCode[1])
            ) {

                // Convert ASCII uppercase letters to their corresponding Regional Indicator Symbols
                val firstChar = Character.codePointAt(countryCode, 0) - 0x41 + 0x1F1E6
                val secondChar = Character.codePointAt(countryCode, 1) - 0x41 + 0x1F1E6

                val flagEmojiStr = String(Character.toChars(firstChar)) +
                        String(Character.toChars(secondChar))


                flagImg.text = flagEmojiStr
            } else {
                flagImg.text = "_"
            }
        }
        // Masking runs after the unmasked value was cached above, so no digits are lost.
        hideNumber()
        // Runs the version check on every resume, so returning to the screen queries the server
        // again.
        showNewVersion()
    }

    /**
     * The caller ensures lastLoggedUser is not null. When capabilities are not BIOMETRIC_SUCCESS,
     * the button and separator keep the visibility given by the layout.
     */
    private fun loginWithBiometrics() {
        if (BiometricUtils.hasBiometricCapabilities(requireContext()) == BiometricManager.BIOMETRIC_SUCCESS) {
            // For a user with biometric login enabled, the separator and button are shown and the
            // prompt opens at once. Its outcome returns through onSuccess or onError, because this
            // fragment is passed as the listener.
            if (UserDAO.getUserHasBiometricLoginEnabled(lastLoggedUser!!.userId)) {
                orTxt.visibility = View.VISIBLE
                splashText.visibility = View.GONE
                biometricButton.visibility = View.VISIBLE
                BiometricUtils.showBiometricPrompt(
                    getString(R.string.biometric_prompt_title),
                    getString(R.string.biometric_prompt_subtitle),
                    getString(R.string.biometric_prompt_description),
                    requireActivity(),
                    this,
                    this,
                    requireContext(),
                    true
                )
            } else {
                // The device supports biometrics but this user has not enabled them, so the splash
                // text replaces the biometric option.
                splashText.visibility = View.VISIBLE
                orTxt.visibility = View.GONE
                biometricButton.visibility = View.GONE
            }
        }
    }

    private fun showNewVersion() {
        // Checks connectivity before subscribing. Offline, the no-connection screen is shown, and
        // its retry calls this method again.
        if (NetworkConnectionMonitor.Network.isConnected()) {
            // Added to the base class's disposables. The request runs on io and its result is
            // handled on the main thread.
            disposables.add(
                SmartVendingClient.checkAppVersion(
                    requireContext()
                ).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                    .doOnSubscribe { this@NewWelcomeFragment.listener?.setLoading(true) }
                    .doOnTerminate { this@NewWelcomeFragment.listener?.setLoading(false) }
                    .doOnError { this@NewWelcomeFragment.listener?.setLoading(false) }
                    .subscribe({ result ->
                        if (result.result == "ko" && !result.message.isNullOrEmpty()) {
                            // Logs the forced-update screen with the fixed values shown, the OS
                            // release and the device id.
                            AnalyticsManager.getInstance(requireContext()).logCheckAppVersionFullScreen(
                                "A_5.4.9",
                                Build.VERSION.RELEASE,
                                "99",
                                OSUtils.getDeviceId(requireContext())
                            )
                            // The update screen's action opens the store page built by
                            // SupportManager for this app. A missing error code is passed as an
                            // empty string.
                            NewFullScreenAlertManager().downloadNewAppVersion(this,
                                result.message,
                                { startActivity(SupportManager.retrieveStoreAppDetailsIntent(requireActivity())) },
                                result.errorCode ?: ""
                            )
                        } else if (result.result == "ok") {
                            // A server value overrides the interval. When the server sends none,
                            // the resource default is stored, so the key always holds a value
                            // after an "ok".
                            if (!result.genericErrorTimeInterval.isNullOrEmpty()) {
                                SharedPreferenceManager.get().save(
                                    "GENERIC_ERROR_TIME_INTERVAL", result.genericErrorTimeInterval
                                )
                            } else {
                                SharedPreferenceManager.get().save(
                                    "GENERIC_ERROR_TIME_INTERVAL",
                                    getString(R.string.generic_error_default_time_interval)
                                )
                            }

                        }
                    }, { error ->
                        val genericErrorTimeInterval = SharedPreferenceManager.get().getString(
                            "GENERIC_ERROR_TIME_INTERVAL", null
                        ) ?: getString(R.string.generic_error_default_time_interval)
                        // A dialog is shown only while the base class's genericErrorFullScreen is
                        // null. The crash log below is sent either way.
                        if (genericErrorFullScreen == null) {
                            // Without internet the error is code 1001. Otherwise it is the generic
                            // 1000 message, filled with the interval and the support mail. Both
                            // dialogs offer a retry that runs the check again.
                            if (!OSUtils.hasInternetConnection(context)) {
                                AlertDialogManager.showFullScreenErrorDialog(
                                    requireActivity(),
                                    title = R.string.no_connection_alert_title,
                                    description = getString(R.string.no_connection_alert_desc_for_login),
                                    positiveButtonText = R.string.generic_close,
                                    secondPositiveBtnTxt = R.string.retry,
                                    secondPositiveBtnCallback = { showNewVersion() },
                                    errorCode = "1001"
                                )
                            } else {
                                AlertDialogManager.showFullScreenErrorDialog(
                                    requireActivity(),
                                    title = R.string.server_generic_error_title,
                                    description = String.format(
                                        getString(R.string.generic_error_message),
                                        genericErrorTimeInterval,
                                        getString(R.string.support_mail)
                                    ),
                                    positiveButtonText = R.string.generic_close,
                                    secondPositiveBtnTxt = R.string.retry,
                                    secondPositiveBtnCallback = { showNewVersion() },
                                    errorCode = "1000"
                                )
                            }
                        }
                        // Every failure of the version check reaches the crash logger with the
                        // codes shown.
                        CrashlyticsManager.sendLogForGenericError(error, "900", "CAV")
                    })
            )
        } else {
            // Unlike the error path, the retry here is the primary button.
            AlertDialogManager.showFullScreenErrorDialog(
                requireActivity(),
                title = R.string.no_connection_alert_title,
                description = getString(R.string.no_connection_alert_desc),
                positiveButtonText = R.string.retry,
                positiveButtonFunction = { showNewVersion() },
                errorCode = "1001"
            )
        }
    }

    private fun setupListeners() {
        solveAProblemTextView.setOnClickListener {
            // Counts FAQ taps for the report flushed in onStop.
            welcomeTracking.faqCounter += 1
            listener?.onGoToFaq()
        }
        continueButton.setOnClickListener {
            // isBlank also covers an empty field, so input made only of spaces counts as empty and
            // uses the empty-number message.
            if (phoneNumberEdit.text.isEmpty() || phoneNumberEdit.text.isBlank()) {
                welcomeTracking.continueEmptyCounter += 1
                setErrorForPhoneNumber(getString(R.string.empty_number))
                return@setOnClickListener
            }
            // Validation uses the full number with prefix, which can come from the masked-field
            // fallbacks in getPhoneNumberWithPrefix. Registration then starts from the captcha
            // status check, without skipping the device-ID check.
            if (FormatUtil.phoneNumberValidWithPhoneNumLib(getPhoneNumberWithPrefix(), prefixText.text.toString(), activity)) {
                // Each outcome of the continue button bumps exactly one of the three counters:
                // empty, valid or invalid.
                welcomeTracking.continueOkCounter += 1
                checkCaptchaAndProceed(false)
            } else {
                welcomeTracking.continueInvalidCounter += 1
                setErrorForPhoneNumber(getString(R.string.cell_error_text_new))
            }
        }

        // The explicit button reopens the prompt after the automatic one was dismissed. activity
        // is cast to LoginActivity, so the host must be that activity or the cast throws.
        biometricButton.setOnClickListener {
            welcomeTracking.biometricCounter += 1
            BiometricUtils.showBiometricPrompt(
                getString(R.string.biometric_prompt_title),
                getString(R.string.biometric_prompt_subtitle),
                getString(R.string.biometric_prompt_description),
                activity as LoginActivity,
                this,
                this,
                requireContext(),
                true
            )
        }

        phoneNumberEdit.setOnClickListener {
            // A tap on the field resets the border to primary and removes any error text shown
            // under it.
            phoneNumberContainer.setBackgroundResource(R.drawable.bordered_primary_with_white_bg)
            setErrorForPhoneNumber(null)
        }

        // The border follows focus: primary while focused, grey otherwise. The click listener
        // above also restores primary after an error.
        phoneNumberEdit.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    phoneNumberContainer.setBackgroundResource(R.drawable.bordered_primary_with_white_bg)
                } else {
                    phoneNumberContainer.setBackgroundResource(R.drawable.bordered_grey_with_white_bg)
                }
            }

        prefixText.setOnClickListener {
            // Touch is disabled on the activity before the picker starts. The result comes back
            // under request code 64 to onActivityResult.
            ViewUtil.enableDisableTouchInView(requireActivity(), false)
            startActivityForResult(
                Intent(
                    activity,
                    SelectCountryCodeActivity::class.java
                ), 64
            )
        }

        // Same launch as the prefix label, so tapping the flag or the prefix opens the same
        // picker.
        flagImg.setOnClickListener {
            ViewUtil.enableDisableTouchInView(requireActivity(), false)
            startActivityForResult(
                Intent(
                    activity,
                    SelectCountryCodeActivity::class.java
                ), 64
            )
        }

        phoneNumberEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Deleting the last character also clears any error. The clear button is visible
                // exactly while text is present.
                if (s?.length == 0) setError(null)
                if (s?.length!! > 0) {
                    binding.clearBtn.visibility = View.VISIBLE
                } else {
                    binding.clearBtn.visibility = View.GONE
                }

            }

            override fun afterTextChanged(s: Editable?) {

            }

        })
        // Touching a masked field empties it so the user types a fresh number, while the cached
        // phoneNumber is kept. Returning false lets the normal touch handling place the cursor and
        // focus.
        phoneNumberEdit.setOnTouchListener { _, _ ->
            if (phoneNumberEdit.text.toString().contains("*")) phoneNumberEdit.text.clear()
            false
        }
        // Clears the field. The text watcher then hides this button and removes the error.
        binding.clearBtn.setOnClickListener {
            phoneNumberEdit.text.clear()
        }
    }

    /**
     * Asks the server whether reCAPTCHA is active for USER_REGISTRATION, for the region and number
     * entered. ACTIVE with a site key goes to the client-side check. Any other status registers
     * without a token.
     */
    private fun checkCaptchaAndProceed(skipCheckDeviceId: Boolean) {
        if (NetworkConnectionMonitor.Network.isConnected()) {
            // Uses the context field set in onViewCreated, so this must run after the view exists.
            val phoneUtil = PhoneNumberUtil.createInstance(context)
            disposables.add(
                SmartVendingClient.getRecaptchaStatus(
                    requireContext(),
                    "USER_REGISTRATION",
                    false,
                    phoneUtil.getRegionCodeForCountryCode(prefixText.text.toString().substring(1).toInt()),
                    getPhoneNumberWithPrefix()
                )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe { listener?.setLoading(true) }
                    .doOnSuccess { listener?.setLoading(false) }
                    .doOnError { listener?.setLoading(false) }
                    .subscribe({
                                   if (it.status == "ACTIVE") {
                                       it.recaptchaSiteKey?.let { recaptchaSiteKey ->
                                           validateCaptchaAndProceed(
                                               recaptchaSiteKey, skipCheckDeviceId, it.recaptchaUrl
                                           )
                                       }
                                   } else {
                                       proceedWithoutValidation(skipCheckDeviceId)
                                   }
                               }, { error ->
                                   if (error is Exception) {
                                       ErrorManager.checkErrorMessage(
                                           error, requireActivity(),
                                           "USER_REGISTRATION"
                                       ) {
                                           checkCaptchaAndProceed(skipCheckDeviceId)
                                       }
                                   } else {
                                       showFullScreenGenericError("1000")
                                   }
                               })
            )
        } else showNoConnectionFullScreenForLogin({ checkCaptchaAndProceed(skipCheckDeviceId) }, "1001")
    }

    /**
     * Gate before the login is stored: additionalData must pass or the task closes. Then the
     * decoded additionalResult decides between an integrity check and a direct login. Both buttons
     * are disabled first, so no second login can start while the gate runs.
     */
    private fun handleLoginSuccess(
        loginResponse: LoginWithOAuth2Response,
        fbTokenForOAuthToken: String,
        firstLogin: Boolean
    ) {

        biometricButton.isEnabled = false
        continueButton.isEnabled = false

        // Check additional data for security reasons. If it fails app will be closed.
        if (!AdditionalDataUtils.checkAdditionalData(
                loginResponse.additionalData, requireContext()
            )
        ) {
            requireActivity().finishAndRemoveTask() // Close the app if additional data is not valid.
            return
        }

        // Check additional result for security reasons.
        if (loginResponse.additionalResult != null) {
            Log.i(TAG, "additionalResult ${loginResponse.additionalResult}")
            // The Base64 text decodes to UTF-8, and only its first two characters are used. The
            // decoded value must hold at least two characters, both digits, or substring and toInt
            // throw.
            val decoded = String(
                Base64.decode(
                    loginResponse.additionalResult, Base64.DEFAULT
                ), Charsets.UTF_8
            )
            val additionalResultPrefix = decoded.substring(0, 2)
            // Example: a decoded value starting "42" gives 42 % 2 == 0 and runs the integrity
            // check. One starting "17" gives 1 and goes straight to performLogin.
            if (additionalResultPrefix.toInt() % 2 == 0) {
                // The IntegrityManager is built only while appContext is set. Its callback
                // receives each state of the token request, and loginResponse.sequence is passed
                // as its last argument.
                appContext?.let { context ->
                    IntegrityManager(
                        context,
                        loginResponse.additionalResult,
                        { integrityTokenResponse ->
                            if (integrityTokenResponse is IntegrityTokenResponse.Success) {
                                // The token is sent back with the access token and user id. Only a
                                // result equal to "ok" continues to performLogin. Any other result
                                // leaves the buttons disabled and nothing more happens.
                                disposables.add(SmartVendingClient.checkAdditionalResult(
                                    context,
                                    integrityTokenResponse.token,
                                    loginResponse.accessToken,
                                    loginResponse.userProfile.userId.toString(),
                                    null
                                ).observeOn(AndroidSchedulers.mainThread())
                                    .subscribeOn(Schedulers.io())
                                    .doOnSubscribe { this@NewWelcomeFragment.listener?.setLoading(true) }
                                    .doOnTerminate { this@NewWelcomeFragment.listener?.setLoading(false) }
                                    .doOnError { this@NewWelcomeFragment.listener?.setLoading(false) }
                                    .subscribe({
                                        if (!it.result.isNullOrEmpty() && it.result == "ok") {
                                           performLogin(loginResponse, fbTokenForOAuthToken, firstLogin)
                                        }
                                    }, { error ->
                                        onIntegrityVerificationError(error) {
                                            handleLoginSuccess(loginResponse, fbTokenForOAuthToken, firstLogin)
                                        }
                                    })
                                )
                            } else if (integrityTokenResponse is IntegrityTokenResponse.Loading) {
                                // Loading states from the integrity request drive the host's
                                // loading indicator directly.
                                listener?.setLoading(integrityTokenResponse.isLoading)
                            } else if (integrityTokenResponse is IntegrityTokenResponse.StoreError) {
                                val errorCode = integrityTokenResponse.errorCode

                                // The dialog's button logs out with true, and a logout with false
                                // is issued at once, without waiting for the button.
                                AlertDialogManager.showFullScreenErrorDialog(
                                    requireActivity(),
                                    R.string.mandatory_play_store,
                                    getString(R.string.play_store_disabled_error),
                                    R.string.generic_got_it_button,
                                    {
                                        HttpManager.getInstance().doRequest()
                                            .doLogout(true)
                                    },
                                    null,
                                    { },
                                    errorCode
                                )
                                HttpManager.getInstance(requireContext()).doRequest()
                                    .doLogout(false)
                            } else if (integrityTokenResponse is IntegrityTokenResponse.Attack) {
                                // Attack ends the task without a dialog. The else branch below
                                // does the same for any state not listed.
                                requireActivity().finishAndRemoveTask()
                            } else if (integrityTokenResponse is IntegrityTokenResponse.TryGetUpdateError) {
                                val errorCode = integrityTokenResponse.errorCode

                                // For TryGetUpdateError and NoPlayAccount, a dialog is shown whose
                                // button logs out with true. No logout happens until the button is
                                // pressed.
                                AlertDialogManager.showFullScreenErrorDialog(
                                    requireActivity(),
                                    R.string.mandatory_play_update,
                                    getString(R.string.play_store_outdated_error),
                                    R.string.generic_got_it_button,
                                    {
                                        HttpManager.getInstance().doRequest()
                                            .doLogout(true)
                                    },
                                    null,
                                    { },
                                    errorCode
                                )
                            } else if (integrityTokenResponse is IntegrityTokenResponse.NoPlayAccount) {
                                val errorCode = integrityTokenResponse.errorCode

                                AlertDialogManager.showFullScreenErrorDialog(
                                    activity = requireActivity(),
                                    title = R.string.mandatory_play_account,
                                    description = getString(R.string.play_store_no_account_found),
                                    positiveButtonText = R.string.generic_got_it_button,
                                    positiveButtonFunction = {
                                        HttpManager.getInstance().doRequest()
                                            .doLogout(true)
                                    },
                                    errorCode = errorCode
                                )
                            } else if (integrityTokenResponse is IntegrityTokenResponse.ProceedWithoutValidation) {
                                Log.i("LoginStep2Fragment", "proceeding with no validation")
                                // ProceedWithoutValidation skips the server check and logs in at
                                // once.
                                performLogin(loginResponse, fbTokenForOAuthToken, firstLogin)
                            } else {
                                Log.i(TAG, "IntegrityTokenResponse is not success")
                                requireActivity().finishAndRemoveTask()
                            }
                        },
                        loginResponse.sequence
                    )
                }
            } else {
                Log.i("LoginStep2Fragment", "additionalResult check failed, proceed with flat login procedure")
                performLogin(loginResponse, fbTokenForOAuthToken, firstLogin)
            }
        } else {
            Log.i("LoginStep2Fragment", "additionalResult is null, proceed with flat login procedure")
            performLogin(loginResponse, fbTokenForOAuthToken, firstLogin)
        }
    }

    /**
     * Stores the results of a login that passed the gate in handleLoginSuccess, then routes on
     * registrationStatus. The FB token is saved with the session and passed on when the phone
     * number still needs confirming.
     */
    private fun performLogin(
        loginResponse: LoginWithOAuth2Response,
        fbTokenForOAuthToken: String,
        firstLogin: Boolean
    ) {
        this.response = loginResponse
        // Preference flags are written before any branch, so they are set even when the status
        // turns out to be unhandled.
        SharedPreferenceManager.get().save(
            "SHOW_FOOTER_MESSAGE", true
        )
        SharedPreferenceManager.get().save(
            "LOGOUT_FOR_CHANGE_PASSWORD", false
        )
        // The wallet prefix regex is set in memory for BLE matching and also saved as
        // LAST_MULTI_WALLET_REGEX.
        BleConnectionRegex.value = loginResponse.userProfile.walletPrefixesRegex
        SharedPreferenceManager.get().save(
            "LAST_MULTI_WALLET_REGEX",
            loginResponse.userProfile.walletPrefixesRegex
        )
        // The profile image URI is built from the vending.server system property, or its default,
        // plus the profile image link. Invalidating it in Picasso makes the next load fetch the
        // current image and not a cached one.
        val uri = Uri.parse(
            "${System.getProperty("vending.server", "https://backend.example:443")}/smart-vending-webapp/rest/oauth2/app-service/${loginResponse.userProfile.profileImgLink}"
        )
        Picasso.get().invalidate(uri)

        when (loginResponse.userProfile.registrationStatus) {
            "REGISTRATION_COMPLETED" -> {
                // Saves the session before the backup check, because sendDBBackUpToServer runs
                // only when isUserLoggedIn is true after the save and forceSendLocalDb is true.
                UserDAO.saveUserFBFirstLoginData(
                    loginResponse.userProfile, fbTokenForOAuthToken,
                    loginResponse.accessToken, loginResponse.refreshToken, loginResponse.expiresIn, loginResponse.qrCodeEnabled,
                    false, loginResponse.blacklistVMScan, "", loginResponse.accountDeletionThreshold
                )
                UserDAO.updateUserDataAfterLogin(loginResponse)
                if (UserDAO.isUserLoggedIn() && loginResponse.userProfile.forceSendLocalDb != null && loginResponse.userProfile.forceSendLocalDb) {
                    sendDBBackUpToServer(loginResponse.userProfile.userId.toInt(), hasNfc)
                }
                EventsLog.logEvent(
                    LoggableEvents.Events.APP_INIT, AppInitData(false, false, null, null, SmartVendingApplication.startCheckEnv)
                )
                // Old transactions are cleaned and the login event log is sent before leaving for
                // the main page.
                cleanOldTransaction()
                sendEventLogOnLogin(hasNfc)
                goToMainPageActivity(
                    loginResponse.userProfile.userPrivacy, firstLogin, loginResponse.userProfile.newUser,
                    loginResponse.profileCompleteAction, loginResponse.userProfile.hasToInsertCustomPinCode()
                )
            }

            "PHONE_NUMBER_NOT_CONFIRMED" -> {
                // The phone number is not yet confirmed. The push token is sent, and the Facebook
                // profile fills the id and birth date when present. A null profile still
                // navigates, with an empty id and no birth date.
                PushNotificationManager.sendPushTokenToServer(requireContext())
                FacebookManager.getInstance().getProfileInfo { jsonObject, _ ->
                    jsonObject?.let {
                        listener?.onGoToConfirmFbPhoneNumber(
                            loginResponse.userProfile.userId.toString(),
                            loginResponse.accessToken,
                            if (it.has("id")) it.get("id") as String else "",
                            fbTokenForOAuthToken,
                            FacebookManager.getInstance().getBirthDayDateFromFBObject(it)?.time
                        )
                    } ?: listener?.onGoToConfirmFbPhoneNumber(
                        loginResponse.userProfile.userId.toString(),
                        loginResponse.accessToken,
                        "", fbTokenForOAuthToken,
                        null
                    )
                }
            }

            "ONBOARDING_CREATE_WALLET" -> goToOnBoardingCreateWallet()
            "ONBOARDING_LEGAL_CONTENT" -> goToOnBoardingLegalContent()

            "USER_INFO_NOT_CONFIRMED" -> {
                // The session is stored so the update-info screen can act for this user.
                UserDAO.saveUserFBFirstLoginData(
                    loginResponse.userProfile, fbTokenForOAuthToken,
                    loginResponse.accessToken, loginResponse.refreshToken, loginResponse.expiresIn, loginResponse.qrCodeEnabled,
                    false, loginResponse.blacklistVMScan, "", loginResponse.accountDeletionThreshold
                )
                UserDAO.updateUserDataAfterLogin(loginResponse)
                goToUpdateInfoActivity(loginResponse.userProfile.userId.toString())
            }

            else -> {
                // Any other status shows the generic error screen and does not navigate.
                Log.w("LoginStep1Fragment", "Registration status not handled.")
                showFullScreenGenericError()
                return
            }
        }
    }

    /**
     * A failed integrity verification, wrapped or plain, is judged by its first cause: a 401
     * closes the app, any other failure offers [retry] of the whole gate.
     */
    private fun onIntegrityVerificationError(error: Throwable, retry: () -> Unit) {
        error.printStackTrace()
        val cause = (error as? CompositeException)?.exceptions?.firstOrNull() ?: error
        if (cause is HttpException && cause.code() == 401) {
            requireActivity().finishAndRemoveTask()
            return
        }
        // retry is the caller's own re-entry, so the button runs the additional-data check and the
        // integrity request again from the start.
        AlertDialogManager.showFullScreenErrorDialog(
            activity = requireActivity(),
            title = R.string.generic_something_went_wrong_error,
            description = getString(R.string.generic_temporary_error_retry),
            positiveButtonText = R.string.generic_got_it_button,
            positiveButtonFunction = retry
        )
    }

    /**
     * Continuation passed to checkRecoveryTransactionsAndProceed by loginWithCredentials. It runs
     * the same gate as handleLoginSuccess but continues to performLoginForBiometrics with the
     * stored pin. Here the update-error dialog buttons have empty actions, and the no-account
     * dialog has no button action.
     */
    fun handleLoginSuccessForBiometrics(
        loginResponse: LoginWithOAuth2Response,
        pinCode: String,
        firstLogin: Boolean
    ) {

        biometricButton.isEnabled = false
        continueButton.isEnabled = false

        // Check additional data for security reasons. If it fails app will be closed.
        if (!AdditionalDataUtils.checkAdditionalData(
                loginResponse.additionalData, requireContext()
            )
        ) {
            requireActivity().finishAndRemoveTask() // Close the app if additional data is not valid.
            return
        }

        // Check additional result for security reasons.
        if (loginResponse.additionalResult != null) {
            Log.i(TAG, "additionalResult ${loginResponse.additionalResult}")
            // Same two-digit parity rule: an even decoded prefix runs the integrity check, and an
            // odd one logs in directly.
            val decoded = String(
                Base64.decode(
                    loginResponse.additionalResult, Base64.DEFAULT
                ), Charsets.UTF_8
            )
            val additionalResultPrefix = decoded.substring(0, 2)
            if (additionalResultPrefix.toInt() % 2 == 0) {
                appContext?.let { context ->
                    IntegrityManager(
                        context,
                        loginResponse.additionalResult,
                        { integrityTokenResponse ->
                            if (integrityTokenResponse is IntegrityTokenResponse.Success) {
                                // The token check uses the application-wide context from
                                // SmartVendingApplication. Only an "ok" result continues.
                                disposables.add(SmartVendingClient.checkAdditionalResult(
                                    SmartVendingApplication.appContext,
                                    integrityTokenResponse.token,
                                    loginResponse.accessToken,
                                    loginResponse.userProfile.userId.toString(),
                                    null
                                ).observeOn(AndroidSchedulers.mainThread())
                                    .subscribeOn(Schedulers.io())
                                    .doOnSubscribe { this@NewWelcomeFragment.listener?.setLoading(true) }
                                    .doOnTerminate { this@NewWelcomeFragment.listener?.setLoading(false) }
                                    .doOnError { this@NewWelcomeFragment.listener?.setLoading(false) }
                                    .subscribe({
                                        if (!it.result.isNullOrEmpty() && it.result == "ok") {
                                            performLoginForBiometrics(loginResponse, firstLogin, pinCode)
                                        }
                                    }, { error ->
                                        onIntegrityVerificationError(error) {
                                            handleLoginSuccessForBiometrics(loginResponse, pinCode, firstLogin)
                                        }
                                    })
                                )
                            } else if (integrityTokenResponse is IntegrityTokenResponse.Loading) {
                                listener?.setLoading(integrityTokenResponse.isLoading)
                            } else if (integrityTokenResponse is IntegrityTokenResponse.StoreError) {
                                val errorCode = integrityTokenResponse.errorCode

                                AlertDialogManager.showFullScreenErrorDialog(
                                    requireActivity(),
                                    R.string.mandatory_play_store,
                                    getString(R.string.play_store_disabled_error),
                                    R.string.generic_got_it_button,
                                    {
                                        HttpManager.getInstance().doRequest()
                                            .doLogout(true)
                                    },
                                    null,
                                    { },
                                    errorCode
                                )
                                HttpManager.getInstance(requireContext()).doRequest()
                                    .doLogout(false)
                            } else if (integrityTokenResponse is IntegrityTokenResponse.Attack) {
                                requireActivity().finishAndRemoveTask()
                            } else if (integrityTokenResponse is IntegrityTokenResponse.TryGetUpdateError) {
                                val errorCode = integrityTokenResponse.errorCode

                                AlertDialogManager.showFullScreenErrorDialog(
                                    requireActivity(),
                                    R.string.mandatory_play_update,
                                    getString(R.string.play_store_outdated_error),
                                    R.string.generic_got_it_button,
                                    {

                                    },
                                    null,
                                    {

                                    },
                                    errorCode
                                )
                            } else if (integrityTokenResponse is IntegrityTokenResponse.NoPlayAccount) {
                                val errorCode = integrityTokenResponse.errorCode

                                AlertDialogManager.showFullScreenErrorDialog(
                                    activity = requireActivity(),
                                    title = R.string.mandatory_play_account,
                                    description = getString(R.string.play_store_no_account_found),
                                    positiveButtonText = R.string.generic_got_it_button,
                                    errorCode = errorCode
                                )
                            } else if (integrityTokenResponse is IntegrityTokenResponse.ProceedWithoutValidation) {
                                Log.i("LoginStep2Fragment", "proceeding with no validation")
                                performLoginForBiometrics(loginResponse, firstLogin, pinCode)
                            } else {
                                Log.i(TAG, "IntegrityTokenResponse is not success")
                                requireActivity().finishAndRemoveTask()
                            }
                        },
                        loginResponse.sequence
                    )
                }
            } else {
                Log.i(TAG, "additionalResult check failed, proceed with flat login procedure")
                performLoginForBiometrics(loginResponse, firstLogin, pinCode)
            }
        } else {
            Log.i(TAG, "additionalResult is null, proceed with flat login procedure")
            performLoginForBiometrics(loginResponse, firstLogin, pinCode)
        }
    }

    /**
     * Stores a biometric login: saves the session with the pin and updates user data. It logs
     * analytics for the current wallet, may send the DB backup, logs APP_INIT and then navigates.
     * It all happens inside one Realm instance, which use closes after proceedWithNavigation
     * returns.
     */
    private fun performLoginForBiometrics(
        loginResponse: LoginWithOAuth2Response,
        firstLogin: Boolean,
        pinCode: String
    ) {
        this.response = loginResponse
        isFirstLogin = firstLogin

        // The push token is sent only when the context field was set in onViewCreated.
        if(context != null) {
            PushNotificationManager.sendPushTokenToServer(context!!)
        }

        BleConnectionRegex.value = loginResponse.userProfile.walletPrefixesRegex
        SharedPreferenceManager.get().save(
            "LAST_MULTI_WALLET_REGEX",
            loginResponse.userProfile.walletPrefixesRegex
        )


        // use closes the default Realm instance even when a step throws, so the wallet lookup
        // below never leaves it open.
        Realm.getDefaultInstance().use { realm ->
            SharedPreferenceManager.get().save(
                "SHOW_FOOTER_MESSAGE", true
            )
            SharedPreferenceManager.get().save(
                "LOGOUT_FOR_CHANGE_PASSWORD", false
            )
            val uri = Uri.parse(
                "${System.getProperty("vending.server", "https://backend.example:443")}/smart-vending-webapp/rest/oauth2/app-service/${loginResponse.userProfile.profileImgLink}"
            )
            Picasso.get().invalidate(uri)

            val userId = loginResponse.userProfile.userId.toString()
            // The pin from the stored credentials is saved with the tokens, so the next biometric
            // login can reuse it.
            UserDAO.saveUserFirstLoginData(
                loginResponse.userProfile,
                pinCode,
                loginResponse.accessToken,
                loginResponse.refreshToken,
                loginResponse.expiresIn,
                loginResponse.qrCodeEnabled,
                loginResponse.accountDeletionThreshold
            )
            UserDAO.updateUserDataAfterLogin(loginResponse)

            // No current wallet means no analytics. Each returned wallet with the current wallet's
            // brand and a non-empty services list logs once, so duplicate brands log more than
            // once.
            UserWalletDAO.getCurrentWallet(realm)?.let { currentWallet ->
                for (wallet in loginResponse.userProfile.wallets) {
                    if (wallet.walletBrand == currentWallet.walletBrand) {
                        if (!wallet.walletServicesList.isNullOrEmpty()) {
                            AnalyticsManager.getInstance(context).logFirebaseSetPropertiesAfterToken(
                                wallet.walletMainOfficeCod,
                                loginResponse.userProfile.userPrivacy.isPersonalDataElaboration.toString(),
                                loginResponse.userProfile.userPrivacy.isPromotionalCommunication.toString(),
                                wallet.walletServicesList.any { it.type?.name == "STARS" }.toString()
                            )
                        }
                    }
                }
            }

            // The backup is sent only when the saved session counts as logged in and the server
            // set forceSendLocalDb to true.
            if (UserDAO.isUserLoggedIn() && loginResponse.userProfile.forceSendLocalDb != null && loginResponse.userProfile.forceSendLocalDb) {
                sendDBBackUpToServer(loginResponse.userProfile.userId.toInt(), hasNfc)
            }
            EventsLog.logEvent(
                LoggableEvents.Events.APP_INIT, AppInitData(false, false, null, null, SmartVendingApplication.startCheckEnv)
            )

            proceedWithNavigation(loginResponse, userId, firstLogin)
        }
    }

    /**
     * Routes a stored biometric login by registration status. The onboarding branches use their
     * own Activity-named navigation helpers. Unknown statuses show the generic error screen.
     */
    private fun proceedWithNavigation(
        loginResponse: LoginWithOAuth2Response,
        userId: String,
        firstLogin: Boolean
    ) {
        when (loginResponse.userProfile.registrationStatus) {
            "REGISTRATION_COMPLETED" -> {
                cleanOldTransaction()
                sendEventLogOnLogin(hasNfc)
                goToMainPageActivity(
                    loginResponse.userProfile.userPrivacy, firstLogin, loginResponse.userProfile.newUser,
                    loginResponse.profileCompleteAction, loginResponse.userProfile.hasToInsertCustomPinCode()
                )
            }

            "ONBOARDING_CREATE_WALLET" -> goToOnBoardingCreateWalletActivity()
            "ONBOARDING_LEGAL_CONTENT" -> goToOnBoardingLegalContentActivity()

            "USER_INFO_NOT_CONFIRMED" -> {
                // A user who must set a custom pin goes to UpdateUserPinActivity with back
                // navigation disabled. Its RESULT_OK under request code 1 continues to update info
                // in onActivityResult. Other users confirm their email.
                if (loginResponse.userProfile.hasToInsertCustomPinCode()) {
                    val intent = Intent(requireContext(), UpdateUserPinActivity::class.java)
                    intent.putExtra("disableBackNavigation", true)
                    startActivityForResult(intent, 1)
                } else goToConfirmEmailActivity(
                    userId
                )
            }

            else -> {
                Log.w("LoginStep2Fragment", "Registration status not handled.")
                showFullScreenGenericError()
                return
            }
        }
    }

    /**
     * Opens onboarding with page index 0. The host is finished first, then the intent is started
     * from the still-attached fragment.
     */
    fun goToOnBoardingCreateWallet() {
        val intent = Intent(activity, OnboardingActivity::class.java)
        intent.putExtra("frgToLoad", 0)
        activity?.finish()
        startActivity(intent)
    }

    /**
     * Same as goToOnBoardingCreateWallet but opens onboarding with page index 2.
     */
    fun goToOnBoardingLegalContent() {
        val intent = Intent(activity, OnboardingActivity::class.java)
        intent.putExtra("frgToLoad", 2)
        activity?.finish()
        startActivity(intent)
    }

    /**
     * A non-empty message shows the error border and text. null or empty restores the primary
     * border and hides the text, which is how setError(null) clears errors.
     */
    private fun setErrorForPhoneNumber(error: String?) {
        if (!error.isNullOrEmpty()) {
            phoneNumberContainer.setBackgroundResource(R.drawable.bordered_error_bg)
            errorText.visibility = View.VISIBLE
            errorText.setText(error)
        } else {
            phoneNumberContainer.setBackgroundResource(R.drawable.bordered_primary_with_white_bg)
            errorText.visibility = View.GONE
            errorText.setText("")
        }
    }

    /**
     * Errors the base class reports through setError appear under the phone field.
     */
    override fun setError(error: String?) = setErrorForPhoneNumber(error)

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded to DelegateInitApp's callback manager before the request codes
        // here are examined.
        DelegateInitApp.callbackManager.onActivityResult(requestCode, resultCode, data)
        when {
            // The picker was dismissed, so the flag is recomputed from the current prefix. This
            // branch is checked first, so a cancelled result never applies its data.
            requestCode == 64 && resultCode == Activity.RESULT_CANCELED -> {
                // Recomputes the flag exactly as onResume does: from the prefix when there is one,
                // from the default locale otherwise.
                if(prefixText.text.toString().isNotEmpty()) {
                    val phoneUtil = PhoneNumberUtil.createInstance(requireContext())
                    val countryCode = phoneUtil.getRegionCodeForCountryCode(prefixText.text.toString().replace("+", "").toInt())
                    if (countryCode?.isNotEmpty() == true) {
                        val firstChar = Character.codePointAt(countryCode, 0) - 0x41 + 0x1F1E6
                        val secondChar = Character.codePointAt(countryCode, 1) - 0x41 + 0x1F1E6
                        val flagEmojiStr = String(Character.toChars(firstChar)) +
                                String(Character.toChars(secondChar))


                        binding.flagImg.text = flagEmojiStr
                    } else {
                        binding.flagImg.text = "_"
                    }
                }else {
                    val countryCode = Locale.getDefault().country // returns a two-letter country code
                    if (countryCode.isNotEmpty() && countryCode.length == 2 && Character.isLetter(
                            countryCode[0]
                        ) && Character.isLetter(countryCode[1])
                    ) {

                        // Convert ASCII uppercase letters to their corresponding Regional Indicator Symbols
                        val firstChar = Character.codePointAt(countryCode, 0) - 0x41 + 0x1F1E6
                        val secondChar = Character.codePointAt(countryCode, 1) - 0x41 + 0x1F1E6

                        val flagEmojiStr = String(Character.toChars(firstChar)) +
                                String(Character.toChars(secondChar))


                        flagImg.text = flagEmojiStr
                    } else {
                        flagImg.text = "_"
                    }
                }
                // Re-masks the field, which may have been unmasked before the picker opened.
                hideNumber()
            }
            // Any non-cancelled picker result with data lands here. An empty country code leaves
            // the prefix, flag and field as they were.
            requestCode == 64 && data != null -> {
                selectedCountry = data.getStringExtra("TMP_COUNTRY_CODE_SELECTED")
                selectedName = data.getStringExtra("TMP_COUNTRY_NAME_SELECTED")
                if (!selectedCountry.isNullOrEmpty()) {
                    SmartVendingAccessibilityManager.getInstance().tellAccessibilityText(
                        getString(R.string.accessibility_country_code_selected) + selectedCountry,
                        activity
                    )
                    // The picker returns a display name and not an ISO code. getCountryCode maps
                    // it back, and a name with no match leaves the previous flag in place.
                    prefixText.text = selectedCountry
                    val firstChar = selectedName?.let { getCountryCode(it) }
                    firstChar?.let {
                        if (firstChar.isNotEmpty() && firstChar.length == 2 && Character.isLetter(
                                firstChar[0]
                            ) && Character.isLetter(firstChar[1])
                        ) {

                            val firstChars = Character.codePointAt(firstChar, 0) - 0x41 + 0x1F1E6
                            val secondChar = Character.codePointAt(firstChar, 1) - 0x41 + 0x1F1E6

                            val flagEmojiStr = String(Character.toChars(firstChars)) +
                                    String(Character.toChars(secondChar))


                            flagImg.text = flagEmojiStr
                        } else {
                            flagImg.text = "_"
                        }
                    }
                    // Choosing a country empties the field. editTextCleared then stops the last
                    // user's number from being refilled or used as a fallback in
                    // getPhoneNumberWithPrefix and userRegistration.
                    phoneNumberEdit.text.clear()
                    editTextCleared = true
                }
            }
            requestCode == 1 && resultCode == Activity.RESULT_OK -> {
                // Continues after the pin-update screen only when a login response was kept.
                response?.let { goToUpdateInfoActivity(response?.userProfile?.userId.toString()) }
            }
        }
    }

    /**
     * Biometric success callback: authentication only unlocks the stored credentials, and the
     * actual login happens in loginWithCredentials.
     */
    override fun onSuccess() {
        loginWithCredentials()
    }

    /**
     * Logs in with lastLoggedUser's stored mobile, pin and ISO code. These must all be non-null
     * because of the !!. Offline, the no-connection screen has no retry action.
     */
    private fun loginWithCredentials() {
        if (OSUtils.hasInternetConnection(this.context)) {
            // The user is treated as different when the current session does not match this
            // mobile. The flag goes to the server call and to checkRecoveryTransactionsAndProceed.
            val isDifferentUser = !UserDAO.checkLoggedWithPhoneNumb(lastLoggedUser!!.mobile!!)
            disposables.add(
                SmartVendingClient.loginWithCredentials(
                    requireContext(), lastLoggedUser!!.mobile!!, lastLoggedUser!!.pinCode!!,
                    hasNfc, isDifferentUser, false, lastLoggedUser!!.isoCode!!
                ).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                    .doOnSubscribe { listener?.setLoading(true) }
                    .doOnTerminate { listener?.setLoading(false) }
                    .doOnError { listener?.setLoading(false) }
                    .subscribe({ response ->
                                   checkRecoveryTransactionsAndProceed(
                                       response,
                                       lastLoggedUser!!.pinCode!!,
                                       isDifferentUser,
                                       ::handleLoginSuccessForBiometrics
                                   )
                               }

                               , { error ->
                                   run {
                                       error.printStackTrace()
                                       // Errors go to the base class's biometric handler after the
                                       // stack trace is printed.
                                       handleLoginExceptionBiometrics(error)
                                   }
                               })
            )
        } else showNoConnectionFullScreenForLogin(null, "1001")
    }

    private fun proceedWithoutValidation(skipCheckDeviceId: Boolean) {
        // With reCAPTCHA inactive, registration runs with a null token, and no challenge page or
        // action is passed.
        checkConnectionAndProceed(skipCheckDeviceId = skipCheckDeviceId)
    }

    /**
     * Runs the reCAPTCHA check in recaptchaScope, so onDestroyView cancels it. html is the
     * challenge page from the status response, kept for a later CHALLENGE_REQUIRED answer.
     */
    private fun validateCaptchaAndProceed(apiKey: String, skipCheckDeviceId: Boolean, html: String? = null) {
        this@NewWelcomeFragment.listener?.setLoading(true)
        RecaptchaHelper.validateRecaptchaAndProceed(
            recaptchaScope = recaptchaScope,
            apiKey = apiKey,
            action = RecaptchaHelper.Actions.USER_REGISTRATION,
            application = requireActivity().application,
            onSuccess = {
                listener?.setLoading(false)
                checkConnectionAndProceed(
                    token = it, skipCheckDeviceId = skipCheckDeviceId, html = html, action = "USER_REGISTRATION"
                )
                EventsLog.logEvent(
                    LoggableEvents.Events.RECAPTCHA_SUCCESS,
                    ReCaptchaData(
                        null, "${prefixText.text}${
                        phoneNumberEdit.text.toString().trim().trim()
                        }"
                    )
                )
                HttpManager.getInstance().doRequest().sendNoAuthenticatedEvent()
            },
            onError = { exception ->
                this@NewWelcomeFragment.listener?.setLoading(false)
                if (exception is RecaptchaException) {
                    Log.e(
                        "SignUpStep1Fragment", "Error: ${ exception.errorCode } ${ exception.errorMessage }"
                    )
                    EventsLog.logEvent(
                        LoggableEvents.Events.RECAPTCHA_ERROR,
                        ReCaptchaData(
                            "Error: ${ exception.errorCode } ${ exception.errorMessage }", "${prefixText.text}${
                                phoneNumberEdit.text.toString().trim().trim()
                            }")
                    )
                    HttpManager.getInstance().doRequest()
                        .sendNoAuthenticatedEvent()
                } else {
                    Log.e(
                        "SignUpStep1Fragment", "Error: ${exception.message}"
                    )
                    EventsLog.logEvent(
                        LoggableEvents.Events.RECAPTCHA_ERROR,
                        ReCaptchaData(exception.message, "${prefixText.text}${
                            phoneNumberEdit.text.toString().trim().trim()
                        }")
                    )
                    HttpManager.getInstance().doRequest()
                        .sendNoAuthenticatedEvent()
                }
                AlertDialogManager.showFullScreenErrorDialog(
                    activity = requireActivity(),
                    title = R.string.server_generic_error_title,
                    description = getString(R.string.server_generic_error_desc),
                    positiveButtonText = R.string.generic_close,
                    secondPositiveBtnTxt = R.string.retry,
                    secondPositiveBtnCallback = {
                        checkCaptchaAndProceed(skipCheckDeviceId)
                    },
                    errorCode = "1017"
                )
            }
        )
    }

    /**
     * Clears any shown error first. Offline, the retry closure keeps the token, challenge page and
     * action, so no new reCAPTCHA check is needed.
     */
    private fun checkConnectionAndProceed(
        token: String? = null, skipCheckDeviceId: Boolean,
        html: String? = null, action: String? = null
    ) {
        setError(null)
        if (NetworkConnectionMonitor.Network.isConnected()) {
            userRegistration(token, skipCheckDeviceId, html, action)
        } else {
            showNoConnectionFullScreenForLogin({ checkConnectionAndProceed(token, skipCheckDeviceId, html, action) }, "1001")
        }
    }

    override fun onError(errorCode: Int, errorMessage: String) {
        // The prompt failed or was dismissed, so the biometric button is revealed as a way to try
        // again. If it is already visible nothing changes.
        if (biometricButton.visibility == View.VISIBLE) return

        biometricButton.visibility = View.VISIBLE
        orTxt.visibility = View.VISIBLE
    }

    private fun handlePrefixChosen() {
        if (!SharedPreferenceManager.get().getString(
                "TMP_COUNTRY_CODE_SELECTED", ""
            ).isNullOrEmpty() && !SharedPreferenceManager.get().getString(
                "TMP_COUNTRY_NAME_SELECTED", ""
            ).isNullOrEmpty()
        ) {
            val selectedCountry =
                SharedPreferenceManager.get().getString("TMP_COUNTRY_CODE_SELECTED", "")
            val selectedName =
                SharedPreferenceManager.get().getString("TMP_COUNTRY_NAME_SELECTED", "")
            if (!selectedCountry.isNullOrEmpty()) {
                SmartVendingAccessibilityManager.getInstance().tellAccessibilityText(
                    getString(R.string.accessibility_country_code_selected) + selectedCountry,
                    activity
                )
                prefixText.text = selectedCountry
                val firstChar = selectedName?.let { getCountryCode(it) }
                firstChar?.let {
                    if (firstChar.isNotEmpty() && firstChar.length == 2 && Character.isLetter(
                            firstChar[0]
                        ) && Character.isLetter(firstChar[1])
                    ) {

                        val firstChars = Character.codePointAt(firstChar, 0) - 0x41 + 0x1F1E6
                        val secondChar = Character.codePointAt(firstChar, 1) - 0x41 + 0x1F1E6

                        val flagEmojiStr = String(Character.toChars(firstChars)) +
                                String(Character.toChars(secondChar))


                        flagImg.text = flagEmojiStr
                    } else {
                        flagImg.text = "_"
                    }
                }
            }
        } else if (!editTextCleared) {
            prefixText.text =
                WidgetUtil.getCountryCodeFromIsoCode(activity)

            val countryCode = Locale.getDefault().country // returns a two-letter country code
            if (countryCode.isNotEmpty() && countryCode.length == 2 && Character.isLetter(
                    countryCode[0]
                ) && Character.isLetter(countryCode[1])
            ) {

                // Convert ASCII uppercase letters to their corresponding Regional Indicator Symbols
                val firstChar = Character.codePointAt(countryCode, 0) - 0x41 + 0x1F1E6
                val secondChar = Character.codePointAt(countryCode, 1) - 0x41 + 0x1F1E6

                val flagEmojiStr = String(Character.toChars(firstChar)) +
                        String(Character.toChars(secondChar))


                flagImg.text = flagEmojiStr
            } else {
                flagImg.text = "_"
            }
        } else {
            prefixText.text = selectedCountry
            val firstChar = selectedName?.let { getCountryCode(it) }
            firstChar?.let {
                if (firstChar.isNotEmpty() && firstChar.length == 2 && Character.isLetter(
                        firstChar[0]
                    ) && Character.isLetter(firstChar[1])
                ) {

                    val firstChars = Character.codePointAt(firstChar, 0) - 0x41 + 0x1F1E6
                    val secondChar = Character.codePointAt(firstChar, 1) - 0x41 + 0x1F1E6

                    val flagEmojiStr = String(Character.toChars(firstChars)) +
                            String(Character.toChars(secondChar))


                    flagImg.text = flagEmojiStr
                } else {
                    flagImg.text = "_"
                }
            }
        }
    }

    /**
     * Becomes true only in onActivityResult after a country is picked. It disables the last-user
     * fallbacks and the refill in onCreateView.
     */
    private var editTextCleared = false
    /**
     * Linear search over every ISO country code, comparing names in the default locale. Example:
     * under an English default locale, "Italy" returns "IT". A name written in another language
     * returns null.
     */
    private fun getCountryCode(countryName: String): String? {
        val countries: Array<String> = Locale.getISOCountries()
        for (country in countries) {
            val locale = Locale("", country)
            if (locale.displayCountry == countryName) {
                return country
            }
        }
        return null // Country not found
    }

    private fun setPrefix(prefix: String) {
        // The new prefix is announced through accessibility before the label changes.
        SmartVendingAccessibilityManager.getInstance().tellAccessibilityText(
            getString(R.string.accessibility_country_code_selected) + prefix,
            activity
        )
        prefixText.text = prefix
    }

    /**
     * Chooses the number to send. Plain digits in the field win, with the prefix prepended. A
     * masked field falls back to the cached phoneNumber, and then to the last user's full mobile,
     * unless a country was picked. If none applies, the result is "".
     */
    private fun getPhoneNumberWithPrefix(): String {
        val phoneNumber =
            if (!phoneNumberEdit.text.isNullOrEmpty() && !phoneNumberEdit.text.toString().contains("*")) {
                "${prefixText.text}${phoneNumberEdit.text.toString().trim()}".trim()
            } else if (!this.phoneNumber.isNullOrEmpty() && phoneNumberEdit.text.toString().contains("*")) {
                "${prefixText.text}${this.phoneNumber?.trim()}".trim()
            } else if (!lastLoggedUser?.mobile.isNullOrEmpty() && !editTextCleared) {
                // The stored mobile already includes its prefix, so it is returned as is, without
                // prefixText.
                lastLoggedUser?.mobile!!
            } else {
                ""
            }
        return phoneNumber.trim()
    }

    /**
     * Sends the registration request, then routes on the response: error messages first, then
     * device-ID check, confirm overlay or direct sign-up. fromVisualChallenge is true only when
     * the call comes back from the visual challenge.
     */
    private fun userRegistration(
        token: String?, skipCheckDeviceId: Boolean,
        html: String? = null, action: String? = null, fromVisualChallenge: Boolean = false
    ) {

        val phoneUtil = PhoneNumberUtil.createInstance(this.context)
        // Same order of sources as getPhoneNumberWithPrefix, but kept without the prefix, because
        // it is also handed to onGoToSignUp on its own.
        val phoneNumberLocal = if (!phoneNumberEdit.text.isNullOrEmpty() && !phoneNumberEdit.text.toString().contains("*")) {
            phoneNumberEdit.text.toString().trim()
        } else if (!phoneNumber.isNullOrEmpty() && phoneNumberEdit.text.toString().contains("*")) {
            phoneNumber?.trim()
        } else if (!lastLoggedUser?.mobile.isNullOrEmpty() && !editTextCleared) {
            // The last user's stored mobile has the current prefix text stripped. Example: "+39"
            // followed by digits leaves just the digits.
            lastLoggedUser?.mobile?.replace(prefixText.text.toString(), "")
        } else {
            ""
        }

        val country = prefixText.text.toString()
        // This full number goes to the server and the confirm dialog, while the local part and the
        // prefix go separately to sign-up.
        val phoneNumber = "${prefixText.text}$phoneNumberLocal".trim()

        disposables.add(
            SmartVendingClient.userRegistration(
                requireContext(), phoneNumber, phoneUtil.getRegionCodeForCountryCode(prefixText.text.toString().substring(1).toInt()),
                null, token, skipCheckDeviceId, fromVisualChallenge
            ).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .doOnSubscribe { listener?.setLoading(true) }
                .doOnComplete { listener?.setLoading(false) }
                .doOnSuccess { listener?.setLoading(false) }
                .doOnError { listener?.setLoading(false) }
                .subscribe({ response ->
                               response?.let {
                                   // Any non-null message is handled as an outcome that is not
                                   // success, checked in order: RECAPTCHA_ERROR, then
                                   // CHALLENGE_REQUIRED with a page, then "ko" with a code, and
                                   // finally a full-screen message.
                                   if (it.message != null) {
                                       if (it.message == "RECAPTCHA_ERROR") {
                                           AlertDialogManager.showFullScreenErrorDialog(
                                               activity = requireActivity(),
                                               title = R.string.server_generic_error_title,
                                               description = getString(R.string.login_recaptcha_sdk_failure),
                                               positiveButtonText = R.string.generic_close,
                                               secondPositiveBtnTxt = R.string.retry,
                                               secondPositiveBtnCallback = {
                                                   checkCaptchaAndProceed(skipCheckDeviceId)
                                               },
                                               errorCode = "1019"
                                           )
                                       } else if (it.message == "CHALLENGE_REQUIRED" && !html.isNullOrEmpty()) {
                                           // Shows the visual challenge. A verification token
                                           // repeats the registration with fromVisualChallenge
                                           // true. Failure shows a 1019 screen without retry, and
                                           // cancel does nothing.
                                           listener?.onGoToRecaptchaChallenge(
                                               html, action ?: "",
                                               { verificationToken ->
                                                   userRegistration(
                                                       verificationToken,
                                                       skipCheckDeviceId,
                                                       html,
                                                       action,
                                                       true
                                                   )
                                               },
                                               {
                                                   AlertDialogManager.showFullScreenErrorDialog(
                                                       activity = requireActivity(),
                                                       title = R.string.server_generic_error_title,
                                                       description = getString(R.string.login_recaptcha_sdk_failure),
                                                       positiveButtonText = R.string.generic_close,
                                                       errorCode = "1019"
                                                   )
                                               }
                                           ) { }
                                       } else if (it.result == "ko" && it.errorCode != null) {
                                           // The suffix is added only for a non-blank code: the
                                           // message, then "[", the error_code_text string, the
                                           // code and "]". A blank code shows the message alone.
                                           var errorCodeStr = ""
                                           if (it.errorCode!!.isNotEmpty() && !it.errorCode!!.isBlank()) errorCodeStr =
                                               "[${ getString(R.string.error_code_text) }${it.errorCode}]"
                                           setError("${it.message}$errorCodeStr")
                                       } else {
                                           // Covers CHALLENGE_REQUIRED without a page and any
                                           // other message. The server code is shown, or 1000 when
                                           // there is none, and retry starts again from the
                                           // reCAPTCHA status.
                                           AlertDialogManager.showFullScreenErrorDialog(
                                               activity = requireActivity(),
                                               title = R.string.server_generic_error_title,
                                               description = it.message ?: getString(R.string.generic_error_message),
                                               positiveButtonText = R.string.generic_close,
                                               secondPositiveBtnTxt = R.string.retry,
                                               secondPositiveBtnCallback = {
                                                   checkCaptchaAndProceed(skipCheckDeviceId)
                                               },
                                               errorCode = it.errorCode ?: "1000"
                                           )
                                       }
                                   } else if (it.newPhoneDetected != null && it.newPhoneDetected == true) {
                                       // A new phone was detected, so sign-up is deferred into
                                       // signUpCallback and the device-ID check runs first, under
                                       // the activity's request code.
                                       signUpCallback = {
                                           listener?.onGoToSignUp(
                                               it.smsGetTimeout, country, phoneNumberLocal
                                           )
                                       }

                                       val intent = Intent(requireContext(), DeviceIDActivity::class.java)

                                       activity?.let {
                                           it.startActivityForResult(intent, DEVICE_ID_CHECK)
                                       }
                                   } else if (it.showConfirmOverlay != null && it.showConfirmOverlay == true) {

                                       // The overlay asks the user to confirm the number.
                                       // Confirming opens sign-up and cancelling does nothing. Any
                                       // deferred callback is dropped.
                                       signUpCallback = null
                                       AlertDialogManager.showNewAlertDialog(
                                           requireActivity(),
                                           Alert.SimpleWithMessage(
                                               R.string.generic_info_dialog_title,
                                               getString(R.string.register_device_id_confirm_phone_no),
                                               R.string.register_device_id_confirm_title,
                                               {
                                                   listener?.onGoToSignUp(
                                                       it.smsGetTimeout, country, phoneNumberLocal
                                                   )
                                               },
                                               R.string.generic_cancel,
                                               { },
                                               phoneNumber
                                           )
                                       )
                                   } else {
                                       // Plain success opens sign-up at once with the server's SMS
                                       // timeout.
                                       signUpCallback = null
                                       listener?.onGoToSignUp(
                                           it.smsGetTimeout, country, phoneNumberLocal
                                       )
                                   }
                               }
                           }
                           , { throwable ->
                               if (throwable is Exception) {
                                   if (throwable is HttpException) {
                                       // The body is read once here. A null body skips the
                                       // status-specific handling and goes to ErrorManager with a
                                       // retry.
                                       val body = throwable.response()?.errorBody()?.string()
                                       if (body != null) {
                                           when (throwable.code()) {
                                               // For 401, ErrorManager's action opens the app's
                                               // store page and does not retry.
                                               HttpURLConnection.HTTP_UNAUTHORIZED -> {
                                                   val intent = SupportManager.retrieveStoreAppDetailsIntent(requireActivity())

                                                   ErrorManager.checkErrorMessage(throwable, requireActivity(), "USER_REGISTRATION") { startActivity(intent) }
                                               }

                                               // 412 and 422 mean the number is already registered,
                                               // so the user goes to login step 2 with the pin
                                               // entry shown.
                                               HttpURLConnection.HTTP_PRECON_FAILED,
                                               422 -> {
                                                   signUpCallback = null
                                                   listener?.onGoToLoginStep2FromUserAlreadyRegistered(
                                                       prefixText.text.toString(), getPhoneNumberWithPrefix(), true
                                                   )
                                               }
                                               HttpURLConnection.HTTP_BAD_REQUEST -> {
                                                   throwable.printStackTrace()
                                                   // The error body can be read only once, so the content read above is parsed
                                                   val error = try {
                                                       Gson().fromJson(body, ErrorResponse::class.java)
                                                   } catch (parseException: JsonParseException) {
                                                       null
                                                   }
                                                   // An unparsable body gives null here and goes to
                                                   // ErrorManager. Only an error_description equal to
                                                   // INVALID_PHONE_NUMBER shows the inline 1022 error.
                                                   if (error?.error_description
                                                       ?: null == ErrorCodes.INVALID_PHONE_NUMBER.toString()) {
                                                       setError(getString(R.string.fake_num_registration_error) + ". [${getString(R.string.error_code_text)} 1022]")
                                                   } else
                                                       ErrorManager.checkErrorMessage(
                                                           throwable,
                                                           requireActivity(),
                                                           "USER_REGISTRATION"
                                                       ) {
                                                           userRegistration(
                                                               token,
                                                               skipCheckDeviceId,
                                                               html,
                                                               action, fromVisualChallenge
                                                           )
                                                       }
                                               }
                                               else -> {
                                                   // For other HTTP codes, ErrorManager retries with
                                                   // the same token and challenge state.
                                                   ErrorManager.checkErrorMessage(
                                                       throwable,
                                                       requireActivity(),
                                                       "USER_REGISTRATION"
                                                   ) {
                                                       userRegistration(
                                                           token,
                                                           skipCheckDeviceId,
                                                           html,
                                                           action, fromVisualChallenge
                                                       )
                                                   }
                                               }
                                           }
                                       } else ErrorManager.checkErrorMessage(
                                           throwable,
                                           requireActivity(),
                                           "USER_REGISTRATION"
                                       ) {
                                           userRegistration(
                                               token,
                                               skipCheckDeviceId,
                                               html,
                                               action, fromVisualChallenge
                                           )
                                       }
                                   } else ErrorManager.checkErrorMessage(
                                       throwable,
                                       requireActivity(),
                                       "USER_REGISTRATION"
                                   ) {
                                       userRegistration(
                                           token,
                                           skipCheckDeviceId,
                                           html,
                                           action, fromVisualChallenge
                                       )
                                   }
                               } else showFullScreenGenericError("1000")
                           }
                )
        )
    }

    /**
     * Contract the host activity implements. It extends BaseLoadingListener, so the same host also
     * receives the setLoading calls made throughout this fragment.
     */
    interface NewWelcomeListener : BaseLoadingListener {
        fun onGoToTermsAndConditions()
        fun onGoToPrivacyPolicy()
        /**
         * phoneNumberWithPrefix comes from getPhoneNumberWithPrefix. showPinCode is true from the
         * already-registered branch.
         */
        fun onGoToLoginStep2FromUserAlreadyRegistered(prefix: String, phoneNumberWithPrefix: String, showPinCode: Boolean)
        fun onGoToConfirmFbPhoneNumber(
            userId: String, accessToken: String, fbId: String, fbAccessToken: String, birthDate: Long?
        )

        /**
         * The defaults allow opening sign-up with no prefilled data. The calls here always pass
         * the server timeout, the prefix and the local number.
         */
        fun onGoToSignUp(
            smsGetTimeout: Long? = null,
            prefix: String? = null,
            phone: String? = null
        )

        fun onGoToLogin(showPinCode: Boolean)
        fun onGoToFaq()
        /**
         * onSuccess receives the verification token, which the caller feeds back into
         * userRegistration. onError and onCancel end the challenge without a token.
         */
        fun onGoToRecaptchaChallenge(
            html: String?, action: String,
            onSuccess: (String) -> Unit, onError: () -> Unit, onCancel: () -> Unit
        )
    }
}
