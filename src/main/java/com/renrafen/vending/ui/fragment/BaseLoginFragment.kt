/*
 * Provides the shared post-login routing and login-failure handling for the login fragments that
 * extend this abstract class and supply setError. After a successful login response, a subclass
 * calls checkRecoveryTransactionsAndProceed, which uploads any locally stored recovery
 * transactions for that user before it runs the subclass callback. The goTo methods then finish
 * the host activity and open the next screen. Four handlers turn a failed login into a dialog or
 * an inline error, based on the HTTP status, the server's error_description and the concrete
 * subclass. Each method opens its own Realm instance and closes it, and background uploads are
 * kept in the inherited disposables.
 */
package com.renrafen.vending.ui.fragment

import android.content.Intent
import android.net.Uri

import androidx.appcompat.app.AlertDialog

import com.google.gson.Gson
import com.renrafen.vending.R
import com.renrafen.vending.manager.CrashlyticsManager
import com.renrafen.vending.manager.error.ErrorManager
import com.renrafen.vending.manager.network.http.errors.ErrorCodes
import com.renrafen.vending.manager.network.http.errors.ErrorResponse
import com.renrafen.vending.manager.preferences.SharedPreferenceManager
import com.renrafen.vending.manager.transactions.RecoveryTransactionManager
import com.renrafen.vending.model.dto.LoginWithOAuth2Response
import com.renrafen.vending.model.dto.UserPrivacyAndTermsModel
import com.renrafen.vending.model.dto.cloneModel
import com.renrafen.vending.persistence.dao.LogDAO
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.realm.RealmManager
import com.renrafen.vending.ui.activity.ConfirmUserInfoActivity
import com.renrafen.vending.ui.activity.MainPageActivity
import com.renrafen.vending.ui.activity.PrivacySelectionActivity
import com.renrafen.vending.ui.onboarding.OnboardingActivity
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.widget.custom.BaseLoadingListener
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.startActivityWithPushAnimation
import com.renrafen.vending.util.logger.EventsLog
import com.renrafen.vending.util.logger.logdatamodel.EventModel
import com.renrafen.vending.util.logger.logdatamodel.TransactionsDbBackUpData
import com.renrafen.vending.util.network.SmartVendingClient

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.realm.Realm

import javax.net.ssl.SSLPeerUnverifiedException

import loginStep2.LoginStep2Fragment

import notification.SupportManager

import org.json.JSONObject

import retrofit2.HttpException

import welcome.NewWelcomeFragment

/**
 * Subclasses must implement setError, which receives inline messages that already end with a
 * bracketed error code. The handlers check for NewWelcomeFragment and LoginStep2Fragment with
 * `this is`, so the same failure can show differently on each screen.
 */
abstract class BaseLoginFragment : BaseFragment() {

    /**
     * Set by the subclass or its host. Every call on it uses a safe call, so nothing happens while
     * it is null.
     */
    protected var loadingListener: BaseLoadingListener? = null

    /**
     * Each fragment has its own helper. The same instance reads the pending transactions in
     * checkRecoveryTransactionsAndProceed and later runs saveTransaction when the upload succeeds.
     */
    private val recoveryTransactionHelper = RecoveryTransactionManager()

    /**
     * Holds the last dialog returned by showGenericErrorAccessFullScreen, so subclasses can reach
     * it. Each call to that method overwrites it, and it stays null until the first call.
     */
    protected var genericErrorFullScreen : AlertDialog? = null

    /*
        Methods to check (and eventually send) pending recovered transactions before to login
    */

    protected fun checkRecoveryTransactionsAndProceed(
            loginResponse: LoginWithOAuth2Response,
            param: String,
            firstLogin: Boolean,
            callback: (LoginWithOAuth2Response, String, Boolean) -> Unit
    ) {
        // A new default Realm is opened here. Each exit path must close it: doOnSubscribe closes
        // it when an upload starts, and the else branch closes it when there is nothing to send.
        val realm = Realm.getDefaultInstance()
        // Pending recovery transactions are looked up by the user id from the fresh login
        // response, not by any stored logged-in user.
        val transactions = recoveryTransactionHelper.getTransactionArray(loginResponse.userProfile.userId, realm)

        // With no pending transactions the login goes straight to the callback, without a network
        // call or the loading state.
        if (transactions.size > 0) {
            // The upload uses the new access token from this login response. It is added to
            // disposables so it can be disposed along with the fragment's other subscriptions.
            disposables.add(
                    SmartVendingClient.sendRecoveryTransactionsPostLogin(
                            requireContext(),
                            loginResponse.userProfile.userId.toString(),
                            loginResponse.accessToken,
                            transactions)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .doOnSubscribe {
                                // doOnSubscribe sits below subscribeOn, so it runs on the thread
                                // that calls subscribe, which is the thread that opened the Realm.
                                // That lets the Realm close on its own thread once the upload has
                                // started.
                                realm.close()
                                loadingListener?.setLoading(true)
                            }
                            .doOnTerminate {
                                // Clears the loading state after either a success or an error. The
                                // doOnError below also clears it on failure.
                                loadingListener?.setLoading(false)
                            }
                            .doOnError { loadingListener?.setLoading(false) }
                            .subscribe({ resp ->
                                if(recoveryTransactionHelper.saveTransaction()){
                                    // Replaces the profile's wallets with the ones the server
                                    // returned after the recovery upload. The callback then
                                    // receives the updated response together with the untouched
                                    // param and firstLogin.
                                    loginResponse.userProfile.wallets = resp.userWallets
                                    callback(loginResponse, param, firstLogin)
                                } else {
                                    // When saveTransaction returns false the callback is never
                                    // called, so the login stops on this dialog. The description
                                    // is filled from generic_error_message with the stored
                                    // GENERIC_ERROR_TIME_INTERVAL string (or its resource default)
                                    // and the support mail address.
                                    AlertDialogManager.showFullScreenErrorDialog(
                                        activity = requireActivity(),
                                        title = R.string.server_generic_error_title,
                                        description = String.format(
                                            getString(R.string.generic_error_message),
                                            SharedPreferenceManager.get().getString("GENERIC_ERROR_TIME_INTERVAL", null) ?: getString(R.string.generic_error_default_time_interval),
                                            getString(R.string.support_mail)
                                        ),
                                        positiveButtonText = R.string.generic_close,
                                        positiveButtonFunction = null,
                                        errorCode = "1000"
                                    )
                                    // Logs the server response, converted to text, as the
                                    // throwable, so the report shows what came back even though
                                    // the save failed.
                                    CrashlyticsManager.sendLogForGenericError( Throwable(resp.toString()), "901", "TOK_RCV")
                                }
                            }, {
                               // An HTTP 507 from the recovery upload does not block the login.
                               // The callback runs with the original loginResponse, so its wallets
                               // are not replaced.
                               if(it is HttpException && it.code() == 507){
                                   callback(loginResponse, param, firstLogin)
                               } else {
                                   // Any other failure goes to ErrorManager tagged LOGIN_RECOVERY
                                   // with an empty completion, and the login does not continue.
                                   // The cast requires the throwable to be an Exception.
                                   ErrorManager.checkErrorMessage(
                                           error = it as Exception,
                                           activity = requireActivity(),
                                           caller = "LOGIN_RECOVERY"
                                   ){}
                               }
                            })
            )

        } else {
            // Nothing to upload, so the Realm is closed right away and the callback runs at once
            // on the calling thread.
            realm.close()
            callback(loginResponse, param, firstLogin)
        }

    }

    /*
        Method to handle login and other exception
    */

    protected fun handleLoginException(error: Throwable) {
        // Checks, in order: HTTP errors by status code, then certificate pinning failures, then
        // everything else. Only the HTTP 401 path reads the response body.
        when (error) {

            is HttpException -> {

                when(error.code()) {

                    // showServiceUnavailableFullscreenAlert is declared outside this class. A 503
                    // never reads the error body.
                    503 -> showServiceUnavailableFullscreenAlert()

                    401 -> {

                        // The error body can be read only once, so it is read into a string here
                        // and every check below uses that string. A missing body skips to the
                        // generic 1005 handling at the end of this branch.
                        val errorBodyString = error.response()?.errorBody()?.string()

                        if (errorBodyString != null) {
                            // Gson maps the body onto ErrorResponse. The safe calls below allow
                            // for a null result, in which case no error_description check matches.
                            val errorResponse = Gson().fromJson<ErrorResponse>(errorBodyString, ErrorResponse::class.java)
                            // `equals` on a nullable String is true only when both sides are
                            // equal. A null error_description therefore never matches a code name
                            // and falls through to the later checks.
                            if (errorResponse?.error_description.equals(ErrorCodes.PIN_NOT_VALID.toString())) {
                                // On the welcome screen, a rejected PIN shows a notice dialog with
                                // code 1007. Its buttons do nothing beyond closing it.
                                if (this is NewWelcomeFragment) {
                                    AlertDialogManager.showNewAlertDialog(
                                        activity = requireActivity(),
                                        alert = Alert.SimpleWithMessage(
                                            title = R.string.notice_dialog_title,
                                            message = getString(R.string.login_pin_not_valid_error_description),
                                            positiveButtonText = R.string.generic_got_it_button,
                                            positiveButtonFunction = {  },
                                            null,
                                            {  }
                                        ),
                                        errorCode = "1007",
                                    )
                                } else {
                                    // For example, on LoginStep2Fragment this sets "<PIN not valid
                                    // text> [<error code text> 1007]" and then clears only the PIN
                                    // field. Other subclasses get the wrong-verification-code text
                                    // instead.
                                    setError(getString(if (this is LoginStep2Fragment) R.string.login_pin_not_valid_error_description else R.string.wrong_verification_code_error) + " [${getString(R.string.error_code_text)} 1007]")
                                    // The smart cast from `this is LoginStep2Fragment` makes
                                    // clearPinInput reachable here.
                                    if (this is LoginStep2Fragment) clearPinInput()
                                }
                            } else if (errorResponse?.error_description.equals(ErrorCodes.USER_NOT_FOUND.toString())) {
                                // USER_NOT_FOUND on the welcome screen reuses the PIN-not-valid
                                // message but reports code 1008.
                                if (this is NewWelcomeFragment) {
                                    AlertDialogManager.showNewAlertDialog(
                                        activity = requireActivity(),
                                        alert = Alert.SimpleWithMessage(
                                            title = R.string.notice_dialog_title,
                                            message = getString(R.string.login_pin_not_valid_error_description),
                                            positiveButtonText = R.string.generic_got_it_button,
                                            positiveButtonFunction = {  },
                                            null,
                                            {  }
                                        ),
                                        errorCode = "1008",
                                    )
                                } else {
                                    // LoginStep2Fragment still shows the PIN-not-valid text for an
                                    // unknown user. Other subclasses get
                                    // user_not_found_code_error. Both get code 1008.
                                    setError(getString(if(this is LoginStep2Fragment) R.string.login_pin_not_valid_error_description else R.string.user_not_found_code_error) + " [${getString(R.string.error_code_text)} 1008]")
                                    if (this is LoginStep2Fragment) clearInputs()
                                }
                            } else if (errorResponse?.error_description.equals(ErrorCodes.USER_BANNED.toString())) {
                                // The inputs are cleared before the banned dialog, and only on
                                // LoginStep2Fragment. Every subclass sees the same 1009 dialog.
                                if(this is LoginStep2Fragment) this.clearInputs()
                                AlertDialogManager.showFullScreenErrorDialog(
                                    activity = requireActivity(),
                                    title = R.string.login_denied_title,
                                    description = getString(R.string.login_denied_user_banned),
                                    errorCode = "1009"
                                )
                            } else if (errorResponse?.error_description == ErrorCodes.FORCE_APP.toString()) {
                                // The download URL comes from a response header, not from the
                                // body. It may be null, and showNewVersionAlert has a fallback for
                                // that case.
                                val downloadUrl = error.response()?.headers()?.get("X-Download-Url")
                                showNewVersionAlert(downloadUrl)
                            } else if (errorResponse?.error_description == ErrorCodes.GENERIC_ERROR.toString()) {
                                // A server-reported generic error shows the templated message with
                                // code 1000 and sends a log report tagged TOK_GE.
                                AlertDialogManager.showFullScreenErrorDialog(
                                    activity = requireActivity(),
                                    title = R.string.server_generic_error_title,
                                    description = String.format(
                                        getString(R.string.generic_error_message),
                                        SharedPreferenceManager.get().getString("GENERIC_ERROR_TIME_INTERVAL", null) ?: getString(R.string.generic_error_default_time_interval),
                                        getString(R.string.support_mail)
                                    ),
                                    positiveButtonText = R.string.generic_close,
                                    positiveButtonFunction = null,
                                    errorCode = "1000"
                                )
                                CrashlyticsManager.sendLogForGenericError( error, "901", "TOK_GE")
                            } else if(FormatUtil.isJSONValid(errorResponse?.error_description)){
                                // This branch covers an error_description that is itself JSON. Its
                                // message and errorCode fields replace the local texts. `!!` holds
                                // because isJSONValid has just accepted the value.
                                val jsonObject = JSONObject(errorResponse!!.error_description)
                                // Throws when the message field is missing
                                jsonObject.getString("message")
                                // The welcome screen shows the server's message and code in a
                                // dialog. Other subclasses show the same text inline through
                                // setError.
                                if(this is NewWelcomeFragment){
                                    AlertDialogManager.showFullScreenErrorDialog(
                                        activity = requireActivity(),
                                        title = R.string.login_denied_title,
                                        description = jsonObject["message"].toString(),
                                        errorCode = jsonObject.getString("errorCode")
                                    )
                                } else {
                                    // getString("errorCode") throws a JSONException if the field
                                    // is missing. That exception leaves handleLoginException, so
                                    // no error is shown.
                                    setError(jsonObject["message"].toString() + " [${getString(R.string.error_code_text)} ${jsonObject.getString("errorCode")}]")
                                }
                            } else {
                                // An unrecognised description leads to the login-denied dialog,
                                // except on LoginStep2Fragment, which gets the server-error
                                // dialog. Both use code 1005.
                                if(this !is LoginStep2Fragment) showGenericErrorAccessFullScreen("1005")
                                else {
                                    AlertDialogManager.showFullScreenErrorDialog(
                                        activity = requireActivity(),
                                        title = R.string.server_generic_error_title,
                                        description = getString(R.string.server_generic_error_desc),
                                        errorCode = "1005",
                                    )
                                }
                            }
                        } else if(this !is LoginStep2Fragment) showGenericErrorAccessFullScreen("1005")
                            else {
                                // Reached when the 401 response had no readable body. It uses the
                                // same per-subclass choice as an unrecognised description.
                                AlertDialogManager.showFullScreenErrorDialog(
                                    activity = requireActivity(),
                                    title = R.string.server_generic_error_title,
                                    description = getString(R.string.server_generic_error_desc),
                                    errorCode = "1005",
                                )
                            }
                    }
                    else -> {
                        // Any other status code (not 503 or 401) ends here, with the same 1005
                        // split as above and no log report.
                        if(this !is LoginStep2Fragment)
                        showGenericErrorAccessFullScreen("1005")
                        else {
                            AlertDialogManager.showFullScreenErrorDialog(
                                    activity = requireActivity(),
                                    title = R.string.server_generic_error_title,
                                    description = getString(R.string.server_generic_error_desc),
                                    errorCode = "1005",
                            )
                        }
                    }
                }
            }

            is SSLPeerUnverifiedException -> {
                // A failed peer certificate check shows code 1006 and is not sent to the log.
                AlertDialogManager.showFullScreenErrorDialog(
                    activity = requireActivity(),
                    title = R.string.server_generic_error_title,
                    description = getString(R.string.server_generic_error_desc),
                    errorCode = "1006",
                )
            }

            else -> {
                // Any non-HTTP, non-SSL throwable, such as a network timeout, shows the generic
                // 1000 message and is logged with tag TOK_DEF.
                AlertDialogManager.showFullScreenErrorDialog(
                    activity = requireActivity(),
                    title = R.string.server_generic_error_title,
                    description = String.format(
                    getString(R.string.generic_error_message),
                    SharedPreferenceManager.get().getString("GENERIC_ERROR_TIME_INTERVAL", null) ?: getString(R.string.generic_error_default_time_interval),
                    getString(R.string.support_mail)
                    ),
                    positiveButtonText = R.string.generic_close,
                    positiveButtonFunction = null,
                    errorCode = "1000"
                )
                // The tag TOK_DEF separates these reports from the server-reported TOK_GE ones.
                CrashlyticsManager.sendLogForGenericError( error, "901", "TOK_DEF")
            }

        }

    }

    /*
        This method is used for the Facebook login
    */

    protected fun handleLoginExceptionFacebook(error: Throwable) {

        // Unlike handleLoginException, this handler never checks the subclass, so every outcome is
        // a dialog rather than setError. Non-HTTP exceptions go to ErrorManager.
        when (error) {

            is HttpException -> {

                when(error.code()) {

                    503 -> showServiceUnavailableFullscreenAlert()

                    401 -> {

                        val errorBodyString = error.response()?.errorBody()?.string()

                        if (errorBodyString != null) {
                            val errorResponse = Gson().fromJson<ErrorResponse>(errorBodyString, ErrorResponse::class.java)
                            // PIN_NOT_VALID and USER_NOT_FOUND both show the PIN-not-valid message
                            // under the generic info title. Only the error code differs: 1007 or
                            // 1008.
                            if (errorResponse?.error_description.equals(ErrorCodes.PIN_NOT_VALID.toString())) {
                                    AlertDialogManager.showNewAlertDialog(
                                        activity = requireActivity(),
                                        alert = Alert.SimpleWithMessage(
                                            title = R.string.generic_info_dialog_title,
                                            message = getString(R.string.login_pin_not_valid_error_description),
                                            positiveButtonText = R.string.generic_got_it_button,
                                            positiveButtonFunction = {  },
                                            null,
                                            {  }
                                        ),
                                        errorCode = "1007",
                                    )
                            } else if (errorResponse?.error_description.equals(ErrorCodes.USER_NOT_FOUND.toString())) {
                                    AlertDialogManager.showNewAlertDialog(
                                        activity = requireActivity(),
                                        alert = Alert.SimpleWithMessage(
                                            title = R.string.generic_info_dialog_title,
                                            message = getString(R.string.login_pin_not_valid_error_description),
                                            positiveButtonText = R.string.generic_got_it_button,
                                            positiveButtonFunction = {  },
                                            null,
                                            {  }
                                        ),
                                        errorCode = "1008",
                                    )
                            } else if (errorResponse?.error_description.equals(ErrorCodes.USER_BANNED.toString())) {
                                // A banned user gets the same 1009 dialog as in the other
                                // handlers, but no inputs are cleared here.
                                AlertDialogManager.showFullScreenErrorDialog(
                                    activity = requireActivity(),
                                    title = R.string.login_denied_title,
                                    description = getString(R.string.login_denied_user_banned),
                                    errorCode = "1009"
                                )
                            } else if (errorResponse?.error_description == ErrorCodes.FORCE_APP.toString()) {
                                // The download URL is read from the same header as in
                                // handleLoginException, with the same fallback in
                                // showNewVersionAlert.
                                val downloadUrl = error.response()?.headers()?.get("X-Download-Url")
                                showNewVersionAlert(downloadUrl)
                            } else if (errorResponse?.error_description == ErrorCodes.GENERIC_ERROR.toString()) {
                                AlertDialogManager.showFullScreenErrorDialog(
                                    activity = requireActivity(),
                                    title = R.string.server_generic_error_title,
                                    description = String.format(
                                        getString(R.string.generic_error_message),
                                        SharedPreferenceManager.get().getString("GENERIC_ERROR_TIME_INTERVAL", null) ?: getString(R.string.generic_error_default_time_interval),
                                        getString(R.string.support_mail)
                                    ),
                                    positiveButtonText = R.string.generic_close,
                                    positiveButtonFunction = null,
                                    errorCode = "1000")
                                CrashlyticsManager.sendLogForGenericError( error, "901", "TOK_GE")
                            } else if(FormatUtil.isJSONValid(errorResponse?.error_description)){
                                // As in handleLoginException, a JSON error_description supplies
                                // both the dialog text and the displayed error code. A missing
                                // errorCode throws out of this method.
                                val jsonObject = JSONObject(errorResponse!!.error_description)
                                // Throws when the message field is missing
                                jsonObject.getString("message")
                                    AlertDialogManager.showFullScreenErrorDialog(
                                        activity = requireActivity(),
                                        title = R.string.login_denied_title,
                                        description = jsonObject["message"].toString(),
                                        errorCode = jsonObject.getString("errorCode")
                                    )
                            } else {
                                // Here an unrecognised description shows the templated 1000
                                // message and a TOK_GE log report, not the 1005 login-denied
                                // screen.
                                AlertDialogManager.showFullScreenErrorDialog(
                                    activity = requireActivity(),
                                    title = R.string.server_generic_error_title,
                                    description = String.format(
                                        getString(R.string.generic_error_message),
                                        SharedPreferenceManager.get().getString("GENERIC_ERROR_TIME_INTERVAL", null) ?: getString(R.string.generic_error_default_time_interval),
                                        getString(R.string.support_mail)
                                    ),
                                    positiveButtonText = R.string.generic_close,
                                    positiveButtonFunction = null,
                                    errorCode = "1000")
                                CrashlyticsManager.sendLogForGenericError( error, "901", "TOK_GE")
                            }
                        } else {
                            // A 401 without a body is treated like an unrecognised description:
                            // message 1000 and a TOK_GE report.
                            AlertDialogManager.showFullScreenErrorDialog(
                                activity = requireActivity(),
                                title = R.string.server_generic_error_title,
                                description = String.format(
                                    getString(R.string.generic_error_message),
                                    SharedPreferenceManager.get().getString("GENERIC_ERROR_TIME_INTERVAL", null) ?: getString(R.string.generic_error_default_time_interval),
                                    getString(R.string.support_mail)
                                ),
                                positiveButtonText = R.string.generic_close,
                                positiveButtonFunction = null,
                                errorCode = "1000")
                            CrashlyticsManager.sendLogForGenericError( error, "901", "TOK_GE")
                        }

                    }

                    else -> {
                        // Any status other than 503 or 401 also shows 1000 and is logged as
                        // TOK_GE.
                        AlertDialogManager.showFullScreenErrorDialog(
                            activity = requireActivity(),
                            title = R.string.server_generic_error_title,
                            description = String.format(
                                getString(R.string.generic_error_message),
                                SharedPreferenceManager.get().getString("GENERIC_ERROR_TIME_INTERVAL", null) ?: getString(R.string.generic_error_default_time_interval),
                                getString(R.string.support_mail)
                            ),
                            positiveButtonText = R.string.generic_close,
                            positiveButtonFunction = null,
                            errorCode = "1000")
                        CrashlyticsManager.sendLogForGenericError( error, "901", "TOK_GE")
                    }

                }

            }

            is Exception -> {
                // Every non-HTTP Exception goes to ErrorManager tagged FB_LOGIN, including
                // SSLPeerUnverifiedException, because this handler has no separate SSL branch.
                ErrorManager.checkErrorMessage(error, requireActivity(), "FB_LOGIN"){}
            }

            else -> {
                // Only throwables that are not Exceptions, such as Errors, reach this branch. It
                // shows the 1000 message without sending a log report.
                AlertDialogManager.showFullScreenErrorDialog(
                    activity = requireActivity(),
                    title = R.string.server_generic_error_title,
                    description = String.format(
                        getString(R.string.generic_error_message),
                        SharedPreferenceManager.get().getString("GENERIC_ERROR_TIME_INTERVAL", null) ?: getString(R.string.generic_error_default_time_interval),
                        getString(R.string.support_mail)
                    ),
                    positiveButtonText = R.string.generic_close,
                    positiveButtonFunction = null,
                    errorCode = "1000")
            }

        }

    }

    /*
        This method is used for the biometric login
    */

    protected fun handleLoginExceptionBiometrics(error: Throwable) {

        // This handler matches the previous one for HTTP errors. It also clears LoginStep2Fragment
        // inputs on a ban and has separate SSL and fallback branches like handleLoginException.
        when (error) {

            is HttpException -> {

                when(error.code()) {

                    503 -> showServiceUnavailableFullscreenAlert()

                    401 -> {

                        val errorBodyString = error.response()?.errorBody()?.string()

                        if (errorBodyString != null) {
                            val errorResponse = Gson().fromJson<ErrorResponse>(errorBodyString, ErrorResponse::class.java)
                            if (errorResponse?.error_description.equals(ErrorCodes.PIN_NOT_VALID.toString())) {
                                    AlertDialogManager.showNewAlertDialog(
                                            activity = requireActivity(),
                                            alert = Alert.SimpleWithMessage(
                                                title = R.string.generic_info_dialog_title,
                                                message = getString(R.string.login_pin_not_valid_error_description),
                                                positiveButtonText = R.string.generic_got_it_button,
                                                positiveButtonFunction = {  },
                                                null,
                                                {  }
                                            ),
                                            errorCode = "1007",
                                    )
                            } else if (errorResponse?.error_description.equals(ErrorCodes.USER_NOT_FOUND.toString())) {
                                    AlertDialogManager.showNewAlertDialog(
                                            activity = requireActivity(),
                                            alert = Alert.SimpleWithMessage(
                                                    title = R.string.generic_info_dialog_title,
                                                    message = getString(R.string.login_pin_not_valid_error_description),
                                                    positiveButtonText = R.string.generic_got_it_button,
                                                    positiveButtonFunction = {  },
                                                    null,
                                                    {  }
                                            ),
                                            errorCode = "1008",
                                    )
                            } else if (errorResponse?.error_description.equals(ErrorCodes.USER_BANNED.toString())) {
                                // The inputs are cleared only when the handler runs inside
                                // LoginStep2Fragment. Every subclass gets the same banned dialog.
                                if(this is LoginStep2Fragment) this.clearInputs()
                                    AlertDialogManager.showFullScreenErrorDialog(
                                            activity = requireActivity(),
                                            title = R.string.login_denied_title,
                                            description = getString(R.string.login_denied_user_banned),
                                            errorCode = "1009"
                                    )
                            } else if (errorResponse?.error_description == ErrorCodes.FORCE_APP.toString()) {
                                val downloadUrl = error.response()?.headers()?.get("X-Download-Url")
                                showNewVersionAlert(downloadUrl)
                            } else if (errorResponse?.error_description == ErrorCodes.GENERIC_ERROR.toString()) {
                                AlertDialogManager.showFullScreenErrorDialog(
                                        activity = requireActivity(),
                                        title = R.string.server_generic_error_title,
                                        description = String.format(
                                            getString(R.string.generic_error_message),
                                            SharedPreferenceManager.get().getString("GENERIC_ERROR_TIME_INTERVAL", null) ?: getString(R.string.generic_error_default_time_interval),
                                            getString(R.string.support_mail)
                                        ),
                                        positiveButtonText = R.string.generic_close,
                                        positiveButtonFunction = null,
                                        errorCode = "1000"
                                )
                                CrashlyticsManager.sendLogForGenericError( error, "901", "TOK_GE")
                            } else if(FormatUtil.isJSONValid(errorResponse?.error_description)){
                                // The server's JSON message is shown in a dialog for every
                                // subclass. A missing errorCode throws out of the method.
                                val jsonObject = JSONObject(errorResponse!!.error_description)
                                // Throws when the message field is missing
                                jsonObject.getString("message")
                                    AlertDialogManager.showFullScreenErrorDialog(
                                            activity = requireActivity(),
                                            title = R.string.login_denied_title,
                                            description = jsonObject["message"].toString(),
                                            errorCode = jsonObject.getString("errorCode")
                                    )
                            } else {
                                // An unrecognised 401 description shows message 1000 and a TOK_GE
                                // report.
                                AlertDialogManager.showFullScreenErrorDialog(
                                        activity = requireActivity(),
                                        title = R.string.server_generic_error_title,
                                        description = String.format(
                                            getString(R.string.generic_error_message),
                                            SharedPreferenceManager.get().getString("GENERIC_ERROR_TIME_INTERVAL", null) ?: getString(R.string.generic_error_default_time_interval),
                                            getString(R.string.support_mail)
                                        ),
                                        positiveButtonText = R.string.generic_close,
                                        positiveButtonFunction = null,
                                        errorCode = "1000"
                                )
                                CrashlyticsManager.sendLogForGenericError( error, "901", "TOK_GE")
                            }
                        } else {
                            // A 401 without a body is handled the same way as an unrecognised
                            // description.
                            AlertDialogManager.showFullScreenErrorDialog(
                                    activity = requireActivity(),
                                    title = R.string.server_generic_error_title,
                                    description = String.format(
                                        getString(R.string.generic_error_message),
                                        SharedPreferenceManager.get().getString("GENERIC_ERROR_TIME_INTERVAL", null) ?: getString(R.string.generic_error_default_time_interval),
                                        getString(R.string.support_mail)
                                    ),
                                    positiveButtonText = R.string.generic_close,
                                    positiveButtonFunction = null,
                                    errorCode = "1000"
                            )
                            CrashlyticsManager.sendLogForGenericError( error, "901", "TOK_GE")
                        }

                    }

                    else -> {
                        AlertDialogManager.showFullScreenErrorDialog(
                                activity = requireActivity(),
                                title = R.string.server_generic_error_title,
                                description = String.format(
                                    getString(R.string.generic_error_message),
                                    SharedPreferenceManager.get().getString("GENERIC_ERROR_TIME_INTERVAL", null) ?: getString(R.string.generic_error_default_time_interval),
                                    getString(R.string.support_mail)
                                ),
                                positiveButtonText = R.string.generic_close,
                                positiveButtonFunction = null,
                                errorCode = "1000")
                        CrashlyticsManager.sendLogForGenericError( error, "901", "TOK_GE")
                    }

                }

            }

            is SSLPeerUnverifiedException -> {
                // A failed certificate check shows the 1006 dialog and is not logged.
                AlertDialogManager.showFullScreenErrorDialog(
                    activity = requireActivity(),
                    title = R.string.server_generic_error_title,
                    description = getString(R.string.server_generic_error_desc),
                    errorCode = "1006",
                )
            }

            else -> {
                // Any remaining throwable shows the 1000 message and is logged with tag TOK_DEF,
                // the same as in handleLoginException.
                AlertDialogManager.showFullScreenErrorDialog(
                    activity = requireActivity(),
                    title = R.string.server_generic_error_title,
                    description = String.format(
                        getString(R.string.generic_error_message),
                        SharedPreferenceManager.get().getString("GENERIC_ERROR_TIME_INTERVAL", null) ?: getString(R.string.generic_error_default_time_interval),
                        getString(R.string.support_mail)
                    ),
                    positiveButtonText = R.string.generic_close,
                    positiveButtonFunction = null,
                    errorCode = "1000")
                CrashlyticsManager.sendLogForGenericError( error, "901", "TOK_DEF")
            }

        }

    }

    /**
     * Public, unlike the other handlers. It follows handleLoginException but uses different codes
     * and routes in several branches, and it never sends a log report.
     */
    fun handleAutoLoginException(error: Throwable) {

        when (error) {

            is HttpException -> {

                when(error.code()) {

                    503 -> showServiceUnavailableFullscreenAlert()

                    401 -> {

                        // The body is read once here. A null body goes straight to the 1005
                        // login-denied screen.
                        val errorBodyString = error.response()?.errorBody()?.string()

                        if (errorBodyString != null) {
                            val errorResponse = Gson().fromJson<ErrorResponse>(errorBodyString, ErrorResponse::class.java)
                            if (errorResponse?.error_description.equals(ErrorCodes.PIN_NOT_VALID.toString())) {
                                if (this is NewWelcomeFragment) {
                                    AlertDialogManager.showNewAlertDialog(
                                        activity = requireActivity(),
                                        alert = Alert.SimpleWithMessage(
                                            title = R.string.notice_dialog_title,
                                            message = getString(R.string.login_pin_not_valid_error_description),
                                            positiveButtonText = R.string.generic_got_it_button,
                                            positiveButtonFunction = {  },
                                            null,
                                            {  }
                                        ),
                                        errorCode = "1007",
                                    )
                                } else {
                                    // A rejected PIN outside the welcome screen shows the
                                    // wrong-verification-code text with code 1018 for every
                                    // subclass. LoginStep2Fragment then also clears its PIN field.
                                    setError(getString(R.string.wrong_verification_code_error) + " [${getString(R.string.error_code_text)} 1018]")
                                    if (this is LoginStep2Fragment) clearPinInput()
                                }
                            } else if (errorResponse?.error_description.equals(ErrorCodes.USER_NOT_FOUND.toString())) {
                                if (this is NewWelcomeFragment) {
                                    AlertDialogManager.showNewAlertDialog(
                                        activity = requireActivity(),
                                        alert = Alert.SimpleWithMessage(
                                            title = R.string.notice_dialog_title,
                                            message = getString(R.string.login_pin_not_valid_error_description),
                                            positiveButtonText = R.string.generic_got_it_button,
                                            positiveButtonFunction = {  },
                                            null,
                                            {  }
                                        ),
                                        errorCode = "1008",
                                    )
                                } else {
                                    // USER_NOT_FOUND outside the welcome screen always uses
                                    // user_not_found_code_error with code 1008. LoginStep2Fragment
                                    // then clears all its inputs.
                                    setError(getString(R.string.user_not_found_code_error) + " [${getString(R.string.error_code_text)} 1008]")
                                    if (this is LoginStep2Fragment) clearInputs()
                                }
                            } else if (errorResponse?.error_description.equals(ErrorCodes.USER_BANNED.toString())) {
                                if(this is LoginStep2Fragment) this.clearInputs()
                                AlertDialogManager.showFullScreenErrorDialog(
                                        activity = requireActivity(),
                                        title = R.string.login_denied_title,
                                        description = getString(R.string.login_denied_user_banned),
                                        errorCode = "1009"
                                )
                            } else if (errorResponse?.error_description == ErrorCodes.FORCE_APP.toString()) {
                                val downloadUrl = error.response()?.headers()?.get("X-Download-Url")
                                showNewVersionAlert(downloadUrl)
                            } else if (errorResponse?.error_description == ErrorCodes.GENERIC_ERROR.toString()) {
                                // A server-reported generic error shows the support contact
                                // screen, not the templated 1000 message, and nothing is logged.
                                showGenericErrorContactMailFullScreen()
                            } else if(FormatUtil.isJSONValid(errorResponse?.error_description)) {
                                val jsonObject = JSONObject(errorResponse!!.error_description)
                                // Throws when the message field is missing
                                jsonObject.getString("message")
                                // The server's JSON message always goes to setError, including on
                                // NewWelcomeFragment. A missing errorCode field throws.
                                setError(jsonObject["message"].toString() + " [${getString(R.string.error_code_text)} ${jsonObject.getString("errorCode")}]")
                            } else {
                                // Every remaining 401 case, and any other status code below, shows
                                // the login-denied screen with code 1005.
                                showGenericErrorAccessFullScreen("1005")
                            }
                        } else showGenericErrorAccessFullScreen("1005")
                    }
                    else -> {
                        // Status codes other than 503 and 401 are not told apart here.
                        showGenericErrorAccessFullScreen("1005")
                    }
                }
            }

            is SSLPeerUnverifiedException -> {
                AlertDialogManager.showFullScreenErrorDialog(
                    activity = requireActivity(),
                    title = R.string.server_generic_error_title,
                    description = getString(R.string.server_generic_error_desc),
                    errorCode = "1006",
                )
            }

            else -> {
                // No error code is passed, so this login-denied screen shows without one.
                showGenericErrorAccessFullScreen()
            }

        }

    }

    /*
        Common methods
    */

    protected fun showGenericErrorAccessFullScreen(errorCode: String? = null) {
        // The returned dialog is kept so subclasses can reach the visible generic error screen.
        // errorCode may be null, as in handleAutoLoginException.
        genericErrorFullScreen = AlertDialogManager.showFullScreenErrorDialog(
            activity = requireActivity(),
            title = R.string.login_denied_title,
            description = getString(R.string.login_denied_desc),
            errorCode = errorCode,
        )
    }

    /**
     * Used only by handleAutoLoginException. The title depends on whether the fragment is
     * NewWelcomeFragment, and the text comes from SupportManager.
     */
    private fun showGenericErrorContactMailFullScreen() {
        AlertDialogManager.showFullScreenErrorDialog(
                activity = requireActivity(),
                title = if(this is NewWelcomeFragment) {
                    R.string.support_alert_title
                } else {
                    R.string.generic_something_went_wrong_error
                },
                description = SupportManager.retrieveContactMailMessage(requireActivity()),
        )
    }

    /**
     * The intent is built first, because requireActivity throws once the fragment is detached. The
     * activity is finished before the next one starts, so back does not return to the login
     * screen.
     */
    protected fun goToPrivacyConsentActivity(userId: String) {
        val intent = PrivacySelectionActivity.getNavigationIntent(requireActivity(), userId)
        activity?.finish()
        startActivity(intent)
    }

    /**
     * Opens ConfirmUserInfoActivity with the push animation. If the fragment has lost its activity
     * by now, the safe calls skip both steps.
     */
    protected fun goToConfirmEmailActivity(userId: String) {
        val intent = ConfirmUserInfoActivity.getNavigationIntent(requireActivity(), userId)
        activity?.finish()
        activity?.startActivityWithPushAnimation(intent)
    }

    /**
     * Builds the same intent as goToConfirmEmailActivity and opens the same activity in the same
     * way.
     */
    protected fun goToUpdateInfoActivity(userId: String) {
        val intent = ConfirmUserInfoActivity.getNavigationIntent(requireActivity(), userId)
        activity?.finish()
        activity?.startActivityWithPushAnimation(intent)
    }

    /**
     * Shows the mandatory-update screen with code 1011. The positive button opens the download
     * link from the response header, or the store details intent if there is none.
     */
    private fun showNewVersionAlert(downloadUrl: String?) {
        AlertDialogManager.showFullScreenErrorDialog(
                activity = requireActivity(),
                title = R.string.mandatory_update_title,
                description = String.format(
                        getString(R.string.mandatory_update_desc),
                        getString(R.string.app_name)
                ),
                positiveButtonText = R.string.ok,
                positiveButtonFunction = {
                    val intent: Intent = downloadUrl?.let {
                        // The intent is built only when the button is pressed, so requireActivity
                        // is evaluated at that point.
                        Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))
                    } ?: SupportManager.retrieveStoreAppDetailsIntent(requireActivity())
                    startActivity(intent)
                },
                errorCode = "1011",
        )
    }

    /**
     * Finishes the login activity and opens MainPageActivity, passing the login outcome as extras.
     * The flags after the first are fixed literals, not taken from the arguments.
     */
    protected fun goToMainPageActivity(
            userPrivacyAndTermsModel : UserPrivacyAndTermsModel,
            firstLogin: Boolean,
            newUser: Boolean,
            completeProfileAction: String?,
            hasToInsertCustomPinCode: Boolean? = false
    ) {
        val mainIntent = Intent(activity, MainPageActivity::class.java)
        // Automatic login is switched off, because this login has just been done by hand.
        mainIntent.putExtra("doAutomaticLogin", false)
        mainIntent.putExtra("LEGAL_CONTENT_ACCEPTED", userPrivacyAndTermsModel.isLegalContentAccepted)
        mainIntent.putExtra("EXTRA_DO_NOT_CONNECT", true)
        mainIntent.putExtra("FIRST_ACCESS", false)
        mainIntent.putExtra("NEW_USER", newUser)
        mainIntent.putExtra("COMPLETE_PROFILE", completeProfileAction)
        // hasToInsertCustomPinCode is nullable and defaults to false. A caller may pass null, and
        // it is then stored as the extra as it is.
        mainIntent.putExtra("hasToInsertCustomPinCode", hasToInsertCustomPinCode)
        // The host activity is finished before the start call, so the login screen leaves the back
        // stack.
        activity?.finish()
        startActivity(mainIntent)
    }

    protected fun goToOnBoardingCreateWalletActivity() {
        val intent = Intent(activity, OnboardingActivity::class.java)
        // frgToLoad selects which onboarding screen to show. This method passes 0 and
        // goToOnBoardingLegalContentActivity passes 2.
        intent.putExtra("frgToLoad", 0)
        activity?.finish()
        startActivity(intent)

    }

    /**
     * Opens onboarding in single-wallet mode for the wallet id "99". The brand extra is the name
     * looked up by getMoreBrandInfo.
     */
    protected fun goToOnBoardingCreateSingleWalletActivity() {
        val intent = Intent(activity, OnboardingActivity::class.java)
        // The same literal "99" is used as WALLET_ID and as the brand key in the lookup on the
        // next line.
        intent.putExtra("WALLET_ID", "99")
        // This may be null if the logged user has no wallet with brand "99". In that case a null
        // String extra is stored.
        intent.putExtra("WALLET_BRAND", getMoreBrandInfo("99"))
        intent.putExtra("FROM_CALLFRIEND", false)
        intent.putExtra("NOT_FROM_ONBOARDING", false)
        intent.putExtra("FROM_NOTIFICATION_MULTI_WALLET", false)
        intent.putExtra("ONBOARDING_SINGLE_WALLET", true)
        activity?.finish()
        startActivity(intent)
    }

    /**
     * Uses the same onboarding activity as goToOnBoardingCreateWalletActivity, but with frgToLoad
     * 2.
     */
    protected fun goToOnBoardingLegalContentActivity() {
        val intent = Intent(activity, OnboardingActivity::class.java)
        intent.putExtra("frgToLoad", 2)
        activity?.finish()
        startActivity(intent)
    }

    /**
     * Returns the wallet name for the given brand among the logged user's wallets, or null when
     * none matches. realm.use closes the Realm even if the lookup throws.
     */
    private fun getMoreBrandInfo(brandId: String): String?{
        val realm: Realm = Realm.getDefaultInstance()
        realm.use {
            var walletName: String? = null
            val userId = UserDAO.getLoggedUserId()
            // The loop does not break, so if several wallets share the brand, the last match in
            // list order is returned.
            for (wallet in RealmManager.getWalletListByUser(realm, userId)) {
                if(wallet.walletBrand == brandId){
                    walletName = wallet.walletName
                }
            }
            // Returning inside `use` still closes the Realm before the value reaches the caller.
            return walletName
        }
    }

    /**
     * Delegates to UserDAO. Which transactions count as old is decided there.
     */
    protected fun cleanOldTransaction(){
        UserDAO.cleanOldTransactions()
    }

    /**
     * Uploads the stored event log on login. It clears the log table on success and trims it to
     * the last 100 entries on failure.
     */
    protected fun sendEventLogOnLogin(hasNfc: Boolean) {

        val realm : Realm = Realm.getDefaultInstance()
        // The log entries are read and adapted while the Realm is open. The upload subscription is
        // set up inside `use`, before the Realm closes.
        realm.use {

            val eventLogEntries = LogDAO.getLogEntries(realm)
            // The DAO entries are turned into EventModel objects, and those are what get sent.
            val eventModels = EventsLog.eventModelAdapter(eventLogEntries)

            // An empty log makes no network call and leaves the table untouched.
            if (eventModels.isNotEmpty()) {
                disposables.add(SmartVendingClient.sendLogEvents(requireContext(), eventModels, hasNfc)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe({
                                // On success the whole table is cleared. This is called without a
                                // Realm argument, so the DAO manages its own access.
                                LogDAO.clearTable()
                            },
                            {
                                // On failure the stack trace is printed and only the last 100
                                // entries are kept. Older entries are lost even though they were
                                // never sent.
                                it.printStackTrace(); LogDAO.retainLast100Logs()
                            }))

            }
        }

    }

    /**
     * Sends the user's latest transactions as a single DATABASE_TRANSACTIONS_BACKUP event, through
     * the same endpoint as the event log.
     */
    protected fun sendDBBackUpToServer(userId: Int, hasNfc: Boolean) {

        val realm : Realm = Realm.getDefaultInstance()

        // The transactions are mapped through cloneModel inside `use`, so the list is fully built
        // before the Realm closes.
        val transactionList = realm.use {
            UserDAO.getAllLastTransactions(it).map {
                it.cloneModel()
            }.toMutableList()
        }

        // The event is built with the current time in milliseconds and the user id, even when the
        // list is empty. In that case it is then not sent.
        val eventModel = EventModel()
        eventModel.timestamp = System.currentTimeMillis()
        eventModel.eventType = "DATABASE_TRANSACTIONS_BACKUP"
        eventModel.dataModel = TransactionsDbBackUpData(transactionList, userId)

        val eventModels = arrayListOf(eventModel)

        // An empty transaction list skips the upload.
        if (transactionList.isNotEmpty()) {
            // Both the success and error callbacks are empty, so the upload's outcome changes
            // nothing on the device.
            disposables.add(SmartVendingClient.sendLogEvents(requireContext(), eventModels, hasNfc)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe { }
                    .subscribe({
                        }, {
                        }))
        }
    }

    /*
        Implemented in every fragment that inherit from this class
    */

    protected abstract fun setError(error: String?)

}
