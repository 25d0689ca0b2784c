/*
 * Hosts the login and sign-up flow as fragments in one container, and is the listener for each
 * step fragment, swapping fragments when they call back. On create it reads the NFC status into
 * hasNfc, shows any error alert carried by the launching intent, and picks a first screen. That
 * screen is the phone-confirmation step when getConfirmPhoneIntent's extras are present, and the
 * welcome screen otherwise. onNewIntent repeats the error check and opens login step 2 from a
 * pinCode deep link. The showPinCode field carries a flag from onGoToLogin to a later
 * onGoToLoginStep2, and NFC foreground dispatch follows resume and pause.
 */
package login_activity

import android.app.Activity
import android.os.Bundle
import android.content.Intent
import android.nfc.NfcAdapter
import android.view.View

import com.renrafen.vending.R
import com.renrafen.vending.databinding.ActivityLoginBinding
import com.renrafen.vending.manager.NfcManager
import com.renrafen.vending.manager.preferences.SharedPreferenceManager
import com.renrafen.vending.ui.activity.BaseFragmentActivity
import com.renrafen.vending.ui.activity.PrivacyPolicyActivity
import com.renrafen.vending.ui.activity.TermsConditionsActivity
import com.renrafen.vending.ui.fragment.FaqFragment
import com.renrafen.vending.ui.fragment.LoginStep1Fragment
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.util.Screens
import com.renrafen.vending.util.ViewUtil
import com.renrafen.vending.util.hideKeyboard

import loginStep2.LoginStep2Fragment

import notification.SupportManager

import gardevex.RecaptchaFragmentChallange

import signUpStep1.SignUpStep1Fragment

import signUpStep2.SignUpStep2Fragment

import welcome.NewWelcomeFragment

class LoginActivity :
    BaseFragmentActivity(),
    NewWelcomeFragment.NewWelcomeListener,
    SignUpStep1Fragment.SignUpStep1Listener,
    SignUpStep2Fragment.SignUpStep2Listener,
    LoginStep1Fragment.NewLoginListener,
    LoginStep2Fragment.NewLoginListener {

    private lateinit var binding: ActivityLoginBinding
    /**
     * True when NfcManager.getNfcStatus() returns any nonzero value. It is set once in onCreate
     * and passed to the welcome, login and phone-verification fragments this activity creates.
     */
    private var hasNfc = false
    private lateinit var nfcManager: NfcManager

    /**
     * Written only by onGoToLogin and read only by onGoToLoginStep2, so it reaches login step 2
     * only if onGoToLogin ran first in this instance; otherwise it stays false.
     */
    private var showPinCode: Boolean = false

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        // A status bar color of 0 is fully transparent, and the two layout flags let the content
        // draw behind the status bar.
        window.statusBarColor = 0
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        nfcManager = NfcManager(this)
        hasNfc = nfcManager.getNfcStatus() != 0
        handleIntentExtraError(getIntent())
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // already shown, and adding the first screen again would stack a duplicate.
        if (savedInstance == null) handleIntentNavigation()
        // Runs on every create, setting both version-change flags back to false.
        resetFlagUpdateDowngradeDbVersion()
    }

    private fun resetFlagUpdateDowngradeDbVersion() {
        SharedPreferenceManager.get().save("DOWNGRADE_VERSION", false)
        SharedPreferenceManager.get().save("UPGRADE_VERSION", false)
    }

    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        handleIntentExtraError(newIntent)
        // A deep link with a pinCode query parameter opens login step 2 prefilled. A missing
        // phoneNumber or countryIsoCode becomes an empty string instead of stopping navigation;
        // for example, a link with only pinCode=1234 passes empty phone and country values.
        if (newIntent.data?.getQueryParameter("pinCode") != null) {
            val pinCode = newIntent.data?.getQueryParameter("pinCode") ?: ""
            val phoneNumber = newIntent.data?.getQueryParameter("phoneNumber") ?: ""
            val countryIsoCode = newIntent.data?.getQueryParameter("countryIsoCode") ?: ""

            showFragment(
                LoginStep2Fragment.newInstanceFromEmail(
                    hasNfc,
                    phoneNumber,
                    countryIsoCode,
                    pinCode
                ),
                "SignUpStep2Fragment",
                false,
                false
            )
        }
    }

    /**
     * Chooses the first screen. When all three extras written by getConfirmPhoneIntent are
     * present, it opens the phone-confirmation step for that user id; if any one is missing, it
     * shows the welcome screen.
     */
    private fun handleIntentNavigation() {
        val newPrefix = intent.getStringExtra(NEW_PREFIX_KEY)
        val newPhoneNumber = intent.getStringExtra(NEW_PHONE_NUMBER_WITH_PREFIX_KEY)
        val userId = intent.getStringExtra(USER_ID_KEY)
        if (newPrefix != null && newPhoneNumber != null && userId != null) {
            showFragment(
                SignUpStep2Fragment.newInstance(
                    newPrefix,
                    newPhoneNumber,
                    null,
                    hasNfc,
                    false,
                    true,
                    userId
                ),
                "SignUpStep2Fragment",
                false,
                false
            )
        } else {
            showFragment(
                NewWelcomeFragment.newInstance(hasNfc),
                "NewWelcomeFragment",
                false,
                false
            )
        }
    }

    /**
     * Intents whose action is NFC tag discovery never show these alerts. For every other intent
     * the boolean extras are checked in a fixed priority: banned, cheat, Google services update,
     * operation incomplete, service unavailable, then SSL error. Each branch returns, so only the
     * first true flag shows a dialog; an intent with both USER_BANNED and SSL_CERTIFICATE_ERROR
     * true shows only the banned alert.
     */
    private fun handleIntentExtraError(intent: Intent?) {
        if (intent != null &&
                (intent.action == null || intent.action != NfcAdapter.ACTION_TAG_DISCOVERED)
        ) {

            val isServiceUnavailable = intent.getBooleanExtra(SERVICE_UNAVAILABLE_EXTRA, false)
            val userBanned = intent.getBooleanExtra("USER_BANNED", false)
            val isCheatUser = intent.getBooleanExtra("CREDIT_CHEAT", false)
            val shouldShowGoogleServicesUpdateExtra =
                intent.getBooleanExtra("UPDATE_GOOGLE_SERVICES", false)
            val shouldShowOperationIncompleteExtra =
                intent.getBooleanExtra("SHOULD_SHOW_OPERATION_INCOMPLETE_KEY", false)
            val isSSLCertificateErrorExtra =
                intent.getBooleanExtra(SSL_CERTIFICATE_ERROR, false)

            // disabled suspended user
            if (userBanned) {
                AlertDialogManager.showAlert(
                    this@LoginActivity,
                    R.string.notice_dialog_title,
                    R.string.user_disabled_error,
                    R.string.ok
                )
                return
            }

            // cheat user
            if (isCheatUser) {
                AlertDialogManager.showAlert(
                    this@LoginActivity,
                    R.string.notice_dialog_title,
                    R.string.is_cheat_dialog_message
                )
                return
            }

            if (shouldShowGoogleServicesUpdateExtra) {
                AlertDialogManager.showAlert(
                    this@LoginActivity,
                    R.string.notice_dialog_title,
                    R.string.update_google_services_message
                )
                return
            }

            if (shouldShowOperationIncompleteExtra) {
                AlertDialogManager.showAlert(
                    activity = this@LoginActivity,
                    titleId = R.string.generic_operation_not_completed,
                    messageId = R.string.generic_confirm_mail_message,
                    positiveId = R.string.generic_got_it_button
                )
                return
            }

            if (isServiceUnavailable) {
                AlertDialogManager.showFullScreenErrorDialog(
                    this@LoginActivity,
                    R.string.courtesy_page_title,
                    getString(R.string.courtesy_page_message),
                    R.string.generic_close
                )
                return
            }

            if (isSSLCertificateErrorExtra) {
                // The button lambda captures the activity as sActivity and starts a copy of the
                // Intent returned by SupportManager, opening the app's store page.
                val sActivity = this
                AlertDialogManager.showFullScreenErrorDialog(
                    this@LoginActivity,
                    R.string.generic_something_went_wrong_error,
                    getString(R.string.update_app_version_no_longer_supported),
                    R.string.go_to_store,
                    {
                        sActivity.startActivity(
                            Intent(
                                SupportManager.retrieveStoreAppDetailsIntent(sActivity)
                            )
                        )
                    }
                )
                return
            }
        }
    }

    override fun onGoToLoginFromSignUp() {
        // If sign-up step 1 is in the container, the top back-stack entry is popped synchronously.
        // The pop therefore finishes before login step 1 is pushed.
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (fragment != null && fragment is SignUpStep1Fragment) {
            supportFragmentManager.popBackStackImmediate()
        }
        showFragment(
            LoginStep1Fragment.newInstance(hasNfc),
            "LoginStep1Fragment",
            true
        )
    }

    override fun onGoToLogin(showPinCode: Boolean) {
        // Stored for the next onGoToLoginStep2, which takes no such parameter.
        this.showPinCode = showPinCode
        // Both the login and sign-up entry points set SHOW_RATING to true before navigating.
        SharedPreferenceManager.get().save("SHOW_RATING", true)
        showFragment(
            LoginStep1Fragment.newInstance(hasNfc),
            "LoginStep1Fragment",
            true
        )
    }

    override fun onGoToSignUp(smsGetTimeout: Long?, prefix: String?, phoneNumber: String?) {
        SharedPreferenceManager.get().save("SHOW_RATING", true)
        // The welcome-flow sign-up passes true with null identity fields, and forwards
        // smsGetTimeout, prefix and phoneNumber, any of which may be null.
        showFragment(
            SignUpStep1Fragment.newInstance(true, null, null, null, null, null, smsGetTimeout, prefix, phoneNumber),
            "SignUpStep1Fragment",
            true
        )
    }

    override fun onGoToTermsAndConditions() {
        val i = Intent(this@LoginActivity, TermsConditionsActivity::class.java)
        i.putExtra("HAVE_TO_ACCEPT", false)
        startActivity(i)
    }

    override fun onGoToPrivacyPolicy() {
        val i = Intent(this@LoginActivity, PrivacyPolicyActivity::class.java)
        i.putExtra("HAVE_TO_ACCEPT", false)
        startActivity(i)
    }

    override fun onGoToFaq() {
        showFragment(FaqFragment.newInstance(), "FaqFragment", true)
    }

    override fun onGoToLoginStep2(prefix: String, phoneNumberWithPrefix: String) {
        // Uses the showPinCode stored by onGoToLogin rather than a parameter, so the value is
        // false unless onGoToLogin set it.
        showFragment(
            LoginStep2Fragment.newInstance(hasNfc, prefix, phoneNumberWithPrefix, showPinCode),
            "LoginStep2Fragment",
            true
        )
    }

    override fun onGoToLoginStep2FromUserAlreadyRegistered(
        prefix: String,
        phoneNumberWithPrefix: String,
        showPinCode: Boolean
    ) {
        // Unlike onGoToLoginStep2, takes showPinCode from its caller and leaves the stored field
        // unchanged.
        showFragment(
            LoginStep2Fragment.newInstance(hasNfc, prefix, phoneNumberWithPrefix, showPinCode),
            "LoginStep2Fragment",
            true
        )
    }

    override fun onGoToRecaptchaChallenge(
        html: String?,
        action: String,
        onSuccess: (siteKey: String) -> Unit,
        onError: () -> Unit,
        onCancel: () -> Unit
    ) {
        // A null html becomes an empty string, and the three callbacks are handed unchanged to the
        // challenge fragment.
        showFragment(
            RecaptchaFragmentChallange.newInstance(html ?: "", action, onSuccess, onError, onCancel),
            "RecaptchaFragmentChallange",
            true
        )
    }

    override fun onGoToConfirmFbPhoneNumber(
        userId: String,
        accessToken: String,
        fbId: String,
        fbAccessToken: String,
        birthDate: Long?
    ) {
        // Facebook path: passes false with the user id, tokens, Facebook id and birth date, where
        // onGoToSignUp passes true and nulls.
        showFragment(
            SignUpStep1Fragment.newInstance(false, birthDate, userId, accessToken, fbAccessToken, fbId),
            "SignUpStep1Fragment",
            true
        )
    }

    override fun onRegistrationComplete(
        prefix: String,
        phoneNumberWithPrefix: String,
        smsGetTimeout: Long?
    ) {
        showFragment(
                SignUpStep2Fragment.newInstance(
                    prefix,
                    phoneNumberWithPrefix,
                    smsGetTimeout,
                    hasNfc,
                    true
                ),
                "SignUpStep2Fragment",
                true
            )
    }

    override fun onGoToConfirmFbPin(
        userId: String,
        accessToken: String,
        prefix: String,
        phoneNumberWithPrefix: String,
        fbId: String,
        fbAccessToken: String,
        smsGetTimeout: Long?
    ) {
        showFragment(
            SignUpStep2Fragment.newInstance(
                prefix,
                phoneNumberWithPrefix,
                smsGetTimeout,
                hasNfc,
                false,
                false,
                userId,
                accessToken,
                fbId,
                fbAccessToken
            ),
            "SignUpStep2Fragment",
            true
        )
    }

    override fun onPhoneNumberConfirmedToEditProfile() {
        // Returns RESULT_OK to the activity that started this one for a result, then closes the
        // whole flow.
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onResume() {
        super.onResume()
        // If NFC dispatch should take place when the app is active, enable it here.
        nfcManager.enableForegroundDispatch(this)
        // Touch in the view is re-enabled on every resume.
        ViewUtil.enableDisableTouchInView(this, true)
    }

    override fun onPause() {
        // Dispatch is disabled before super.onPause. This pairs with the enable in onResume, so
        // tag dispatch to this activity is active only between resume and pause.
        nfcManager.disableForegroundDispatch(this)
        super.onPause()
    }

    override fun onBackPressed() {
        val fragments = supportFragmentManager.fragments
        // Only the first fragment in the manager's list is inspected. Its type picks which
        // screen's back-press counter is incremented.
        val mainFragment = fragments[0]
        if (mainFragment is SignUpStep1Fragment) {
            Screens.BirthdayPermission.birthdayBackCount++
        } else if (mainFragment is SignUpStep2Fragment) {
            Screens.VerificationCode.validateOtpBackCount++
        } else if (mainFragment is FaqFragment) {
            Screens.SolveAProblem.faqBackCount++
        } else if (mainFragment is LoginStep2Fragment) {
            Screens.LoginSafetyCodeInsert.loginSafetyCodeBackCount++
        }

        // Leaving login step 1 first clears the temporary country code and name to empty strings,
        // then runs the default back handling.
        if (mainFragment is LoginStep1Fragment) {
            SharedPreferenceManager.get()
                .save("TMP_COUNTRY_CODE_SELECTED", "")
            SharedPreferenceManager.get()
                .save("TMP_COUNTRY_NAME_SELECTED", "")
            super.onBackPressed()
        } else {
            super.onBackPressed()
        }
        // Runs after the default back handling, whichever screen was shown.
        this.hideKeyboard()
    }

    override fun setLoading(loading: Boolean) {
        // Posted to the UI thread so callers on background threads can toggle the spinner. The
        // base implementation and both view updates run together there.
        runOnUiThread {
            super.setLoading(loading)
            if (loading) {
                binding.spinnerContainer.visibility = View.VISIBLE
                binding.spinner.visibility = View.VISIBLE
            } else {
                binding.spinnerContainer.visibility = View.GONE
                binding.spinner.visibility = View.GONE
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Compares resultCode, not requestCode, with CREATE_ACCOUNT (35). The welcome fragment's
        // signUpCallback is invoked and then cleared, so it fires at most once; a second result of
        // 35 finds null and does nothing.
        if (resultCode == CREATE_ACCOUNT) {
            val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
            if (fragment != null && fragment is NewWelcomeFragment) {
                if (fragment.signUpCallback != null) {
                    fragment.signUpCallback?.invoke()
                    fragment.signUpCallback = null
                }
            }
        }
    }

    companion object {
        private const val CREATE_ACCOUNT = 35
        private const val BACK_TO_WELCOME = 34
        private const val NEW_PREFIX_KEY = "NEW_PREFIX_KEY"
        /**
         * The stored key string differs from the constant's name, so read and write this extra
         * only through the constant.
         */
        private const val NEW_PHONE_NUMBER_WITH_PREFIX_KEY = "NEW_PHONE_NUMBER_KEY"
        const val MANDATORY_UPDATE_APP = "MANDATORY_UPDATE_APP"
        const val SERVICE_UNAVAILABLE_EXTRA = "SERVICE_UNAVAILABLE_EXTRA"
        const val SSL_CERTIFICATE_ERROR = "SSL_CERTIFICATE_ERROR"
        const val CHANGE_PIN = "CHANGE_PIN"

        private const val USER_ID_KEY = "USER_ID_KEY"

        /**
         * @param newPrefix user country prefix
         * @param newPhoneNumber user phone number with prefix
         * @param userId user id
         */
        @JvmStatic
        fun getConfirmPhoneIntent(
            act: Activity,
            newPrefix: String,
            newPhoneNumber: String,
            userId: String
        ): Intent {
            // handleIntentNavigation needs all three of these extras together to open the
            // phone-confirmation step instead of the welcome screen.
            val i = Intent(act, LoginActivity::class.java)
            i.putExtra(NEW_PREFIX_KEY, newPrefix)
            i.putExtra(NEW_PHONE_NUMBER_WITH_PREFIX_KEY, newPhoneNumber)
            i.putExtra(USER_ID_KEY, userId)
            return i
        }
    }

    /**
     * Returns the same container id that onGoToLoginFromSignUp and onActivityResult query with
     * findFragmentById.
     */
    override fun getFragmentContainerId(): Int = R.id.fragment_container
}
