/*
 * Drives the PIN screen. onCreateView collects the digit boxes and starts the resend countdown.
 * confirm joins the digits and chains the server calls chosen by the IS_REGISTRATION and
 * IS_FROM_EDIT_PROFILE arguments. A login answer goes through handleLoginSuccess to performLogin,
 * which stores the user and routes by registration status. Every setting comes from the arguments
 * Bundle that newInstance fills, and getters read it back on each use. Requests are added to
 * disposables and handled on the main thread, and the ones started by the buttons toggle the
 * host's loading indicator through listener.
 */
package signUpStep2

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.renrafen.vending.R
import com.renrafen.vending.manager.network.http.HttpManager
import com.renrafen.vending.manager.preferences.SharedPreferenceManager
import com.renrafen.vending.model.dto.LoginWithOAuth2Response
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.ui.fragment.BasePrefillSmsPinArrayFragment
import com.renrafen.vending.ui.widget.custom.BaseLoadingListener
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.util.AdditionalDataUtils
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.Screens
import com.renrafen.vending.util.network.SmartVendingClient
import integrity.IntegrityManager
import integrity.IntegrityTokenResponse
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.CompositeException
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException

/**
 * Sign-up, second step: confirms the phone number with the PIN the server sent to it by SMS.
 * A new user (isRegistration) is logged in with that PIN; a Facebook user confirms the number on
 * the account, then logs in the same way; a logged user who changed number in the profile
 * (isFromEditProfile) confirms the new number and goes back to the profile.
 */
class SignUpStep2Fragment : BasePrefillSmsPinArrayFragment() {

    /**
     * Host callbacks. The BaseLoadingListener part shows loading.
     * onPhoneNumberConfirmedToEditProfile is called once a number from the profile is confirmed
     * and stored locally.
     */
    interface SignUpStep2Listener : BaseLoadingListener {
        fun onPhoneNumberConfirmedToEditProfile()
    }

    /**
     * Set only while attached to a host that implements SignUpStep2Listener. Callbacks use ?. so
     * calls made after detach do nothing.
     */
    private var listener: SignUpStep2Listener? = null
    private lateinit var errorText: TextView
    private lateinit var sendAgainText: TextView
    private var countDownTimer: CountDownTimer? = null
    private val pinEditArray = ArrayList<EditText>(6)
    /**
     * Hands the digit boxes to BasePrefillSmsPinArrayFragment.
     */
    override val pinPrefillEdit: ArrayList<EditText> get() = pinEditArray

    /**
     * Read from the arguments on every access. The !! requires the key to be set, which
     * newInstance always does for the prefix and the number.
     */
    private val prefix get() = requireArguments().getString(PREFIX)!!
    private val phoneNumberWithPrefix get() = requireArguments().getString(PHONE_NUMBER_WITH_PREFIX)!!
    private val hasNfc get() = requireArguments().getBoolean(HAS_NFC)
    /**
     * Null unless the caller passed it. confirm needs it whenever the flow is not a registration.
     */
    private val userId get() = requireArguments().getString(USER_ID)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface leaves listener null, and so also
        // loadingListener.
        if (context is SignUpStep2Listener) listener = context
        loadingListener = listener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
        loadingListener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_sign_up_step2, container, false)
        errorText = view.findViewById<TextView>(R.id.pinErrorText)!!
        sendAgainText = view.findViewById<TextView>(R.id.sendAgainTv)!!
        view.findViewById<TextView>(R.id.subtitleText)!!.text =
            getString(R.string.pincode_signup_subtitle, phoneNumberWithPrefix)
        val digitsWrapper = view.findViewById<LinearLayout>(R.id.digitsWrapper)!!
        // onCreateView can run again for the same fragment when its view is recreated, so the old
        // boxes are dropped before the new ones are collected.
        pinEditArray.clear()
        // A child of digitsWrapper counts as a box only if it is a ConstraintLayout whose first
        // child is an EditText. Other children are skipped, so the array can hold fewer boxes than
        // there are children.
        for (i in 0 until digitsWrapper.childCount) {
            ((digitsWrapper.getChildAt(i) as? ConstraintLayout)?.getChildAt(0) as? EditText)?.let { pinEditArray.add(it) }
        }
        view.findViewById<Toolbar>(R.id.toolbar)!!.setNavigationOnClickListener { activity?.onBackPressed() }
        view.findViewById<View>(R.id.confirmBtn)!!.setOnClickListener { confirm() }
        sendAgainText.setOnClickListener { sendNewPin() }
        // If newInstance got a null timeout the key is absent and reads as 0, so Send again is
        // enabled at once.
        startCountDown(requireArguments().getLong(SMS_GET_TIMEOUT, 0))
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Screens.VerificationCode.track()
    }

    override fun onDestroyView() {
        // Stops the ticks from writing to sendAgainText once the view is gone.
        countDownTimer?.cancel()
        super.onDestroyView()
    }

    /** "Send again" is offered once the server's waiting time (seconds) has passed. */
    private fun startCountDown(seconds: Long) {
        // Cancelled first so that a restart from sendNewPin never leaves two timers writing the
        // same text.
        countDownTimer?.cancel()
        sendAgainText.isEnabled = seconds <= 0
        if (seconds <= 0) {
            sendAgainText.text = getString(R.string.send_again)
            return
        }
        // For example, 30 seconds gives a 30,000 ms timer that ticks every 1,000 ms.
        countDownTimer = object : CountDownTimer(seconds * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds the remaining time up, so 4,300 ms shows 5 and any time above zero shows
                // at least 1.
                sendAgainText.text = getString(R.string.send_again_in, (millisUntilFinished + 999) / 1000)
            }

            override fun onFinish() {
                sendAgainText.isEnabled = true
                sendAgainText.text = getString(R.string.send_again)
            }
        }.start()
    }

    /**
     * Gets the country of the prefix from libphonenumber: "+39" drops the plus, and 39 gives "IT".
     * The prefix must be '+' followed by digits, or toInt throws.
     */
    private val countryIsoCode: String
        get() = PhoneNumberUtil.createInstance(requireContext())
            .getRegionCodeForCountryCode(prefix.substring(1).toInt())

    private fun sendNewPin() {
        setError(null)
        disposables.add(
            SmartVendingClient.sendNewPin(requireContext(), phoneNumberWithPrefix, countryIsoCode, null, null, null, false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { listener?.setLoading(true) }
                .doFinally { listener?.setLoading(false) }
                .subscribe({
                    // A "ko" answer shows the server's message with its error code and leaves the
                    // countdown as it is. Any other result restarts the countdown with the
                    // original timeout from the arguments.
                    if (it.result == "ko") setError(it.message + " [${getString(R.string.error_code_text)} ${it.errorCode}]")
                    else startCountDown(requireArguments().getLong(SMS_GET_TIMEOUT, 0))
                }, { handleLoginException(it) })
        )
    }

    private fun confirm() {
        // Each box is trimmed and the texts are joined in box order. Empty boxes add nothing, so
        // the validation sees a shorter code.
        val pinCode = pinEditArray.joinToString("") { it.text.toString().trim() }
        if (!FormatUtil.validateVerificationCode(pinCode)) {
            setError(getString(R.string.custom_pin_lenght_error))
            return
        }
        setError(null)
        val args = requireArguments()
        // A registration skips the account step with an already completed Completable. Otherwise
        // confirmPhoneNumber needs userId (!! throws if it is absent) and the access token from
        // the arguments, falling back to the stored OAuth token when there is none.
        val confirmPhone = if (args.getBoolean(IS_REGISTRATION)) Completable.complete()
        else SmartVendingClient.confirmPhoneNumber(
            requireContext(), userId!!, phoneNumberWithPrefix, pinCode,
            args.getString(ACCESS_TOKEN) ?: UserDAO.getOAuthTokens()["accessToken"]
        )
        // Edit-profile flow: the number is only confirmed, with no login. On success the local
        // user gets the new number, the PIN and the country before the host is told.
        if (args.getBoolean(IS_FROM_EDIT_PROFILE)) {
            disposables.add(
                confirmPhone.observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe { listener?.setLoading(true) }
                    .doFinally { listener?.setLoading(false) }
                    .subscribe({
                        UserDAO.updatePhoneNumber(phoneNumberWithPrefix, pinCode)
                        UserDAO.updateUserCountryIsoCode(countryIsoCode)
                        listener?.onPhoneNumberConfirmedToEditProfile()
                    }, { handleLoginException(it) })
            )
            return
        }
        // andThen subscribes to confirmPin only after confirmPhone completes, so a failed
        // confirmation never reaches the login. Errors from either call go to
        // handleLoginException.
        disposables.add(
            confirmPhone.andThen(
                SmartVendingClient.confirmPin(requireContext(), phoneNumberWithPrefix, pinCode, hasNfc, countryIsoCode)
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { listener?.setLoading(true) }
                .doFinally { listener?.setLoading(false) }
                .subscribe({
                    // Passes handleLoginSuccess to the base class's
                    // checkRecoveryTransactionsAndProceed as the step that follows, with
                    // firstLogin set to true.
                    checkRecoveryTransactionsAndProceed(it, pinCode, true, ::handleLoginSuccess)
                }, { handleLoginException(it) })
        )
    }

    /**
     * The integrity gate: when the server asks for it (an even additionalResult prefix), the
     * login goes on only with a Play Integrity token that the server accepts.
     */
    private fun handleLoginSuccess(response: LoginWithOAuth2Response, pinCode: String, firstLogin: Boolean) {
        // When checkAdditionalData rejects the additional data, the whole task is finished, not
        // just this screen.
        if (!AdditionalDataUtils.checkAdditionalData(response.additionalData, requireContext())) {
            requireActivity().finishAndRemoveTask()
            return
        }
        val additionalResult = response.additionalResult
        // Worked case: a decoded text starting with "14" gives 14 % 2 == 0, so the integrity check
        // runs. One starting with "07" gives 7, and the login goes ahead at once. The decoded text
        // must start with two digits, or substring or toInt throws.
        if (additionalResult == null ||
            String(Base64.decode(additionalResult, Base64.DEFAULT), Charsets.UTF_8).substring(0, 2).toInt() % 2 != 0
        ) {
            performLogin(response, pinCode)
            return
        }
        val context = requireContext().applicationContext
        // Success sends the token to checkAdditionalResult, and only an "ok" answer leads to
        // performLogin; any other answer leaves the screen as it is. The three Play Store cases
        // show a dialog, and an unlisted response finishes the task.
        IntegrityManager(context, additionalResult, {
            when (it) {
                is IntegrityTokenResponse.Loading -> listener?.setLoading(it.isLoading)
                is IntegrityTokenResponse.ProceedWithoutValidation -> performLogin(response, pinCode)
                is IntegrityTokenResponse.Success -> disposables.add(
                    SmartVendingClient.checkAdditionalResult(
                        context, it.token, response.accessToken, response.userProfile.userId.toString(), null
                    )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe({ result ->
                            if (result.result == "ok") performLogin(response, pinCode)
                        }, { error ->
                            val cause = (error as? CompositeException)?.exceptions?.firstOrNull() ?: error
                            // A CompositeException is unwrapped to its first cause. A 401 ends the
                            // task, and any other error shows the generic error screen.
                            if (cause is HttpException && cause.code() == 401) requireActivity().finishAndRemoveTask()
                            else showFullScreenGenericError()
                        })
                )
                is IntegrityTokenResponse.StoreError ->
                    showPlayRequired(R.string.mandatory_play_store, R.string.play_store_disabled_error, it.errorCode)
                is IntegrityTokenResponse.TryGetUpdateError ->
                    showPlayRequired(R.string.mandatory_play_update, R.string.play_store_outdated_error, it.errorCode)
                is IntegrityTokenResponse.NoPlayAccount ->
                    showPlayRequired(R.string.mandatory_play_account, R.string.play_store_no_account_found, it.errorCode)
                else -> requireActivity().finishAndRemoveTask()
            }
        }, response.sequence)
    }

    /**
     * Full-screen dialog for a missing, outdated or account-less Play Store. Its only button logs
     * the user out through HttpManager.
     */
    private fun showPlayRequired(title: Int, description: Int, errorCode: String) {
        AlertDialogManager.showFullScreenErrorDialog(
            activity = requireActivity(),
            title = title,
            description = getString(description),
            positiveButtonText = R.string.generic_got_it_button,
            positiveButtonFunction = { HttpManager.getInstance().doRequest().doLogout(true) },
            errorCode = errorCode
        )
    }

    private fun performLogin(response: LoginWithOAuth2Response, pinCode: String) {
        val profile = response.userProfile
        // Clears LOGOUT_FOR_CHANGE_PASSWORD before the new session's data is saved.
        SharedPreferenceManager.get().save("LOGOUT_FOR_CHANGE_PASSWORD", false)
        // Profile, PIN and tokens are saved before routing, for every status, including one that
        // is not handled below.
        UserDAO.saveUserFirstLoginData(
            profile, pinCode, response.accessToken, response.refreshToken, response.expiresIn,
            response.qrCodeEnabled, response.accountDeletionThreshold
        )
        UserDAO.updateUserDataAfterLogin(response)
        // Only REGISTRATION_COMPLETED cleans old transactions, logs the login event and opens the
        // main page. The onboarding and email statuses open their own screens. Any other status
        // logs a warning and shows the generic error, with the user data already saved.
        when (profile.registrationStatus) {
            "REGISTRATION_COMPLETED" -> {
                cleanOldTransaction()
                sendEventLogOnLogin(hasNfc)
                goToMainPageActivity(
                    profile.userPrivacy, true, profile.newUser, response.profileCompleteAction,
                    profile.hasToInsertCustomPinCode()
                )
            }
            "ONBOARDING_CREATE_WALLET" -> goToOnBoardingCreateWalletActivity()
            "ONBOARDING_LEGAL_CONTENT" -> goToOnBoardingLegalContentActivity()
            "USER_INFO_NOT_CONFIRMED" -> goToConfirmEmailActivity(profile.userId.toString())
            else -> {
                Log.w(TAG, "Registration status not handled.")
                showFullScreenGenericError()
            }
        }
    }

    /**
     * Both null and "" hide the text and turn every box grey. Any other text is shown and turns
     * the boxes red.
     */
    override fun setError(error: String?) {
        errorText.text = error ?: ""
        errorText.visibility = if (error.isNullOrEmpty()) View.GONE else View.VISIBLE
        pinEditArray.forEach {
            it.setBackgroundResource(
                if (error.isNullOrEmpty()) R.drawable.bordered_grey_with_white_bg else R.drawable.bordered_red_with_white_bg
            )
        }
    }

    /**
     * These argument keys are shared by newInstance and the getters above. A key renamed in only
     * one place makes a getter read null or false, and the !! getters then throw.
     */
    companion object {
        const val TAG = "SignUpStep2Fragment"
        private const val PREFIX = "PREFIX"
        private const val PHONE_NUMBER_WITH_PREFIX = "PHONE_NUMBER_WITH_PREFIX"
        private const val SMS_GET_TIMEOUT = "SMS_GET_TIMEOUT"
        private const val HAS_NFC = "HAS_NFC_KEY"
        private const val IS_REGISTRATION = "IS_REGISTRATION"
        private const val IS_FROM_EDIT_PROFILE = "IS_FROM_EDIT_PROFILE"
        private const val USER_ID = "USER_ID"
        private const val ACCESS_TOKEN = "ACCESS_TOKEN"

        /**
         * A Facebook user (fbId, fbAccessToken) logs in with the confirmed number and its PIN
         * like anyone else, so the Facebook credentials are not kept.
         */
        @JvmStatic
        fun newInstance(
            prefix: String,
            phoneNumberWithPrefix: String,
            smsGetTimeout: Long?,
            hasNfc: Boolean,
            isRegistration: Boolean,
            isFromEditProfile: Boolean = false,
            userId: String? = null,
            accessToken: String? = null,
            fbId: String? = null,
            fbAccessToken: String? = null
        ) = SignUpStep2Fragment().apply {
            arguments = Bundle().apply {
                putString(PREFIX, prefix)
                putString(PHONE_NUMBER_WITH_PREFIX, phoneNumberWithPrefix)
                // Left out when null, so the countdown reads 0 and Send again starts enabled.
                smsGetTimeout?.let { putLong(SMS_GET_TIMEOUT, it) }
                putBoolean(HAS_NFC, hasNfc)
                putBoolean(IS_REGISTRATION, isRegistration)
                putBoolean(IS_FROM_EDIT_PROFILE, isFromEditProfile)
                // userId and accessToken are stored even when null. confirm reads userId with !!
                // whenever the flow is not a registration.
                putString(USER_ID, userId)
                putString(ACCESS_TOKEN, accessToken)
            }
        }
    }
}
