/*
 * Turns an exception from a network-backed flow into a full-screen dialog. The dialog's wording,
 * buttons and error code depend on the exception type and, for a Retrofit HttpException, on the
 * HTTP status. checkErrorMessage routes by a caller string to one handler per flow; each handler
 * walks an if/else chain of exception types and, for HTTP errors, a when over the status code,
 * then calls one of the private show helpers, which all end in
 * AlertDialogManager.showFullScreenErrorDialog. Some branches also send a log through
 * CrashlyticsManager.sendLogForGenericError. The two interval helpers read a time value from
 * SharedPreferenceManager, and showIntervalError first asks NetworkConnectionMonitor whether the
 * device is online; nothing is kept between calls.
 */
package com.renrafen.vending.manager.error

import android.app.Activity
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.renrafen.vending.R
import com.renrafen.vending.manager.CrashlyticsManager
import com.renrafen.vending.manager.network.http.errors.ErrorCodes
import com.renrafen.vending.manager.network.http.errors.ErrorResponse
import com.renrafen.vending.manager.preferences.SharedPreferenceManager
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.util.NetworkConnectionMonitor
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.internal.http2.StreamResetException
import retrofit2.HttpException

/**
 * Stateless singleton: apart from the two message fragments below nothing is stored, so each call
 * works only from its arguments and shows at most one dialog.
 */
object ErrorManager {

    /**
     * Substring looked for in a CertificateException message; a match switches the handlers from
     * the timeout dialog to the call_blocked dialog. Matching uses contains, so extra text around
     * it in the message still matches.
     */
    private const val VPN_ERROR_CERTIFICATE_EXCEPTION = "Trust anchor for certification path not found"
    /**
     * Same role for ConnectException messages: a message containing this text selects the
     * call_blocked dialog, and anything else, including a null message, selects the timeout
     * dialog.
     */
    private const val VPN_ERROR_CONNECT_EXCEPTION = "ENETUNREACH (Network is unreachable)"

    /**
     * Entry point for every handler here. caller picks the flow, serviceChosen is read only by the
     * SIGN_UP_STEP_2 handler, and action is what the retry or go-to-login buttons run. FB_LOGIN is
     * not given action, so its dialogs offer no way to rerun anything.
     */
    fun checkErrorMessage( error: Exception, activity: Activity, caller: String, serviceChosen: String? = null, action: () -> Unit ) {
        // The stack trace is printed before routing, so it appears for every caller value,
        // including one that matches no branch and therefore gets no dialog.
        error.printStackTrace()
        // Matching is exact, case-sensitive String equality; for example "login_press" matches
        // none of the branches.
        when( caller ) {
            "LOGIN_PRESS" -> loginError( error, activity, action )
            "LOGIN_RECOVERY" -> recoveryLoginError( error, activity, action )
            "GET_NEW_PIN" -> newPinError( error, activity, action )
            "USER_REGISTRATION" -> userRegistrationError( error, activity, action )
            "SIGN_UP_STEP_2" -> userRegistrationErrorStep2 ( error, activity, serviceChosen, action )
            "FB_LOGIN" -> facebookLoginError( error, activity )
        }
    }

    /**
     * Handler for GET_NEW_PIN. HTTP errors are mapped by status, each to its own dialog and
     * usually a log. Transport and TLS exceptions get the shared timeout, call_blocked or
     * bad_connection dialogs, and anything unmatched falls to the interval dialog plus a log.
     * Every dialog here offers retry through action.
     */
    private fun newPinError(error: Exception, activity: Activity, action: () -> Unit) {

        // Checked first because retrofit2.HttpException is a RuntimeException: placed after the
        // RuntimeException branch below, every HTTP error would land in the EAI_NODATA test
        // instead of the status switch.
        if (error is HttpException) {
            // ResponseBody.string() reads and closes the body, so it can be consumed only once per
            // response. Here it only decides whether the status is switched on.
            val errorBody = (error as? HttpException)?.response()?.errorBody()?.string()

            // A response without an error body skips the status switch and ends like an unlisted
            // status: generic dialog with code "1000" plus a log.
            if (errorBody != null) {
                // Statuses not listed, such as 401 or 502, reach the else branch. 400 and 404 both
                // log with the "RC_ERR_400_GEN" label but show different dialogs.
                when (error.code()) {
                    // 503 shows the generic dialog tagged "1013" and sends no log.
                    503 -> showGenericError(activity, action, "1013")
                    500 -> {
                        showCustomError(
                            activity,
                            action,
                            R.string.already_registred_title,
                            R.string.telephone_already_registered_new,
                            null
                        )
                        // The log is sent after the dialog is requested and carries the same "902"
                        // tag as the other logging branches of this handler.
                        CrashlyticsManager.sendLogForGenericError(error, "902", "RC_ERR_500_GEN")
                    }
                    400 -> {
                        // showIntervalError may show the no-connection dialog instead if the
                        // device is offline at that moment.
                        showIntervalError(activity, action)
                        CrashlyticsManager.sendLogForGenericError(error, "902", "RC_ERR_400_GEN")
                    }
                    404 -> {
                        showCustomError(
                            activity,
                            action,
                            R.string.wrong_phone_number_captcha_error_title,
                            R.string.wrong_phone_number_captcha_error,
                            null
                        )
                        CrashlyticsManager.sendLogForGenericError(error, "902", "RC_ERR_400_GEN")
                    }
                    // 504 reuses the timeout texts and, like 503, sends no log.
                    504 -> showCustomError(
                        activity,
                        action,
                        R.string.xpay_timeout_error_title,
                        R.string.timeout_error_message,
                        null
                    )
                    else -> {
                        showGenericError(activity, action, "1000")
                        CrashlyticsManager.sendLogForGenericError(error, "902", "RC_ERR_GEN")
                    }
                }
            } else {
                // Same outcome as an unlisted status.
                showGenericError(activity, action, "1000")
                CrashlyticsManager.sendLogForGenericError(error, "902", "RC_ERR_GEN")
            }

        } else if (error is UnknownHostException) {
            // A host-name lookup failure shows the timeout dialog. Among the non-HTTP branches of
            // this handler, only the final else sends a log.
            showCustomError(
                activity,
                action,
                R.string.xpay_timeout_error_title,
                R.string.timeout_error_message,
                null
            )
        } else if (error is CertificateException) {
            // The check reads the exception's own message, not its cause. A null message makes the
            // ?. call yield null, which is not equal to true, so the timeout dialog is shown.
            if (error.message?.contains(VPN_ERROR_CERTIFICATE_EXCEPTION) == true)
                showCustomError(
                    activity,
                    action,
                    R.string.call_blocked_error_title,
                    R.string.call_blocked_error_desc,
                    null
                )
            else
                showCustomError(
                    activity,
                    action,
                    R.string.xpay_timeout_error_title,
                    R.string.timeout_error_message,
                    null
                )
        } else if (error is ConnectException) {
            // ConnectException must be tested before SocketException because it is a subclass;
            // moved below, it would get the bad_connection dialog and this message test would
            // never run. Example: a message containing "ENETUNREACH (Network is unreachable)"
            // gives call_blocked, while "Connection refused" gives timeout.
            if (error.message?.contains(VPN_ERROR_CONNECT_EXCEPTION) == true)
                showCustomError(
                    activity,
                    action,
                    R.string.call_blocked_error_title,
                    R.string.call_blocked_error_desc,
                    null
                )
            else
                showCustomError(
                    activity,
                    action,
                    R.string.xpay_timeout_error_title,
                    R.string.timeout_error_message,
                    null
                )

        } else if (error is SocketTimeoutException) {
            // SocketTimeoutException derives from InterruptedIOException, not SocketException, so
            // its position relative to the SocketException branch does not change the result.
            showCustomError(
                activity,
                action,
                R.string.xpay_timeout_error_title,
                R.string.timeout_error_message,
                null
            )
        } else if (error is StreamResetException) {
            // StreamResetException, SSLPeerUnverifiedException, SSLHandshakeException and
            // CertPathValidatorException all map to the call_blocked dialog, so their relative
            // order does not affect the result.
            showCustomError(
                activity,
                action,
                R.string.call_blocked_error_title,
                R.string.call_blocked_error_desc,
                null
            )
        } else if (error is SSLPeerUnverifiedException) {
            showCustomError(
                activity,
                action,
                R.string.call_blocked_error_title,
                R.string.call_blocked_error_desc,
                null
            )
        } else if (error is SSLHandshakeException) {
            showCustomError(
                activity,
                action,
                R.string.call_blocked_error_title,
                R.string.call_blocked_error_desc,
                null
            )
        } else if (error is CertPathValidatorException) {
            showCustomError(
                activity,
                action,
                R.string.call_blocked_error_title,
                R.string.call_blocked_error_desc,
                null
            )
        } else if (error is SocketException) {
            // Receives every remaining SocketException, that is, the ones that are not
            // ConnectException.
            showCustomError(
                activity,
                action,
                R.string.bad_connection_error_title,
                R.string.bad_connection_error_desc,
                null
            )

        } else if (error is RuntimeException) {
            // Reached only by RuntimeExceptions that are not HttpException. EAI_NODATA is matched
            // as a substring of the message, and the null test in front guards the !! that
            // follows.
            if (error.message != null && error.message!!.contains("EAI_NODATA")) {
                showCustomError(
                    activity,
                    action,
                    R.string.xpay_timeout_error_title,
                    R.string.timeout_error_message,
                    null
                )
            } else {
                // showGenericError gets a null code here, so this dialog carries no error code,
                // unlike the "1000" HTTP fallback above.
                showGenericError(activity, action, null)
            }
        } else {
            // Only exceptions outside every listed type reach this point, for example a
            // java.io.EOFException. They get the interval dialog and the generic log.
            showIntervalError(activity, action)
            CrashlyticsManager.sendLogForGenericError(error, "902", "RC_ERR_GEN")
        }

    }

    /**
     * Handler for FB_LOGIN. It has the same branch structure as the other handlers but receives no
     * action, so every dialog goes through the close-only helpers and can only be dismissed. The
     * only log it sends is for an unlisted status that has a body.
     */
    private fun facebookLoginError(error: Exception, activity: Activity) {

        if (error is HttpException) {
            val errorBody = (error as? HttpException)?.response()?.errorBody()?.string()

            // Without a body the user gets the close-only interval dialog and no log. An unlisted
            // status with a body also logs with "901"/"TOK_RCV".
            if (errorBody != null) {
                when (error.code()) {
                    // 503 is the only dialog in this handler tagged "1013"; the 504 and network
                    // dialogs carry no code.
                    503 -> showCustomErrorCloseButtonOnly(
                        activity,
                        R.string.server_generic_error_title,
                        R.string.server_generic_error_on_token_login,
                        "1013"
                    )
                    504 -> showCustomErrorCloseButtonOnly(
                        activity,
                        R.string.xpay_timeout_error_title,
                        R.string.timeout_error_message,
                        null
                    )
                    else -> {
                        // showIntervalErrorCloseButtonOnly skips the connectivity check, so even
                        // offline the user sees the interval text, not the no-connection dialog.
                        showIntervalErrorCloseButtonOnly(activity)
                        CrashlyticsManager.sendLogForGenericError(error, "901", "TOK_RCV")
                    }
                }
            } else {
                showIntervalErrorCloseButtonOnly(activity)
            }

        } else if (error is UnknownHostException) {
            showCustomErrorCloseButtonOnly(
                activity,
                R.string.xpay_timeout_error_title,
                R.string.timeout_error_message,
                null
            )
        } else if (error is CertificateException) {
            // Same message-based split as in newPinError, shown with close-only dialogs.
            if (error.message?.contains(VPN_ERROR_CERTIFICATE_EXCEPTION) == true)
                showCustomErrorCloseButtonOnly(
                    activity,
                    R.string.call_blocked_error_title,
                    R.string.call_blocked_error_desc,
                    null
                )
            else
                showCustomErrorCloseButtonOnly(
                    activity,
                    R.string.xpay_timeout_error_title,
                    R.string.timeout_error_message,
                    null
                )
        } else if (error is ConnectException) {
            if (error.message?.contains(VPN_ERROR_CONNECT_EXCEPTION) == true)
                showCustomErrorCloseButtonOnly(
                    activity,
                    R.string.call_blocked_error_title,
                    R.string.call_blocked_error_desc,
                    null
                )
            else
                showCustomErrorCloseButtonOnly(
                    activity,
                    R.string.xpay_timeout_error_title,
                    R.string.timeout_error_message,
                    null
                )

        } else if (error is SocketTimeoutException) {
            showCustomErrorCloseButtonOnly(
                activity,
                R.string.xpay_timeout_error_title,
                R.string.timeout_error_message,
                null
            )
        } else if (error is StreamResetException) {
            showCustomErrorCloseButtonOnly(
                activity,
                R.string.call_blocked_error_title,
                R.string.call_blocked_error_desc,
                null
            )
        } else if (error is SSLPeerUnverifiedException) {
            showCustomErrorCloseButtonOnly(
                activity,
                R.string.call_blocked_error_title,
                R.string.call_blocked_error_desc,
                null
            )
        } else if (error is SSLHandshakeException) {
            showCustomErrorCloseButtonOnly(
                activity,
                R.string.call_blocked_error_title,
                R.string.call_blocked_error_desc,
                null
            )
        } else if (error is CertPathValidatorException) {
            showCustomErrorCloseButtonOnly(
                activity,
                R.string.call_blocked_error_title,
                R.string.call_blocked_error_desc,
                null
            )
        } else if (error is SocketException) {
            showCustomErrorCloseButtonOnly(
                activity,
                R.string.bad_connection_error_title,
                R.string.bad_connection_error_desc,
                null
            )

        } else if (error is RuntimeException) {
            // A non-matching RuntimeException and the final else both fall back to the close-only
            // interval dialog, not to the something-went-wrong dialog that the other handlers use.
            if (error.message != null && error.message!!.contains("EAI_NODATA")) {
                showCustomErrorCloseButtonOnly(
                    activity,
                    R.string.xpay_timeout_error_title,
                    R.string.timeout_error_message,
                    null
                )
            } else
                showIntervalErrorCloseButtonOnly(activity)
        } else
            showIntervalErrorCloseButtonOnly(activity)
    }

    /**
     * Handler for LOGIN_RECOVERY. HTTP 503 and unlisted statuses get close-only dialogs, while 504
     * and every transport or TLS failure keep a retry button bound to action. The unmatched
     * fallbacks use showGenericError with no code.
     */
    private fun recoveryLoginError(error: Exception, activity: Activity, action: () -> Unit) {

        if (error is HttpException) {
            val errorBody = (error as? HttpException)?.response()?.errorBody()?.string()

            if (errorBody != null) {
                // Example: a 401 with a body falls to else, so the user sees the close-only
                // interval dialog and a "901"/"TOK_RCV" log, whereas a 504 shows the timeout
                // dialog whose retry reruns action.
                when (error.code()) {
                    503 -> showCustomErrorCloseButtonOnly(
                        activity,
                        R.string.server_generic_error_title,
                        R.string.server_generic_error_on_token_login,
                        "1013"
                    )
                    504 -> showCustomError(
                        activity,
                        action,
                        R.string.xpay_timeout_error_title,
                        R.string.timeout_error_message,
                        null
                    )
                    else -> {
                        showIntervalErrorCloseButtonOnly(activity)
                        CrashlyticsManager.sendLogForGenericError(error, "901", "TOK_RCV")
                    }
                }
            } else {
                // An HTTP error without a body gets the close-only interval dialog and no log.
                showIntervalErrorCloseButtonOnly(activity)
            }

        } else if (error is UnknownHostException) {
            showCustomError(
                activity,
                action,
                R.string.xpay_timeout_error_title,
                R.string.timeout_error_message,
                null
            )
        } else if (error is CertificateException) {
            if (error.message?.contains(VPN_ERROR_CERTIFICATE_EXCEPTION) == true)
                showCustomError(
                    activity,
                    action,
                    R.string.call_blocked_error_title,
                    R.string.call_blocked_error_desc,
                    null
                )
            else
                showCustomError(
                    activity,
                    action,
                    R.string.xpay_timeout_error_title,
                    R.string.timeout_error_message,
                    null
                )
        } else if (error is ConnectException) {
            if (error.message?.contains(VPN_ERROR_CONNECT_EXCEPTION) == true)
                showCustomError(
                    activity,
                    action,
                    R.string.call_blocked_error_title,
                    R.string.call_blocked_error_desc,
                    null
                )
            else
                showCustomError(
                    activity,
                    action,
                    R.string.xpay_timeout_error_title,
                    R.string.timeout_error_message,
                    null
                )

        } else if (error is SocketTimeoutException) {
            showCustomError(
                activity,
                action,
                R.string.xpay_timeout_error_title,
                R.string.timeout_error_message,
                null
            )
        } else if (error is StreamResetException) {
            showCustomError(
                activity,
                action,
                R.string.call_blocked_error_title,
                R.string.call_blocked_error_desc,
                null
            )
        } else if (error is SSLPeerUnverifiedException) {
            showCustomError(
                activity,
                action,
                R.string.call_blocked_error_title,
                R.string.call_blocked_error_desc,
                null
            )
        } else if (error is SSLHandshakeException) {
            showCustomError(
                activity,
                action,
                R.string.call_blocked_error_title,
                R.string.call_blocked_error_desc,
                null
            )
        } else if (error is CertPathValidatorException) {
            showCustomError(
                activity,
                action,
                R.string.call_blocked_error_title,
                R.string.call_blocked_error_desc,
                null
            )
        } else if (error is SocketException) {
            showCustomError(
                activity,
                action,
                R.string.bad_connection_error_title,
                R.string.bad_connection_error_desc,
                null
            )

        } else if (error is RuntimeException) {
            // An EAI_NODATA message shows the timeout dialog; other runtime errors, and the final
            // else below, share the generic dialog with no code.
            if (error.message != null && error.message!!.contains("EAI_NODATA")) {
                showCustomError(
                    activity,
                    action,
                    R.string.xpay_timeout_error_title,
                    R.string.timeout_error_message,
                    null
                )
            } else
                showGenericError(activity, action, null)
        } else
            showGenericError(activity, action, null)
    }

    /**
     * Handler for LOGIN_PRESS. Status 500 and unlisted statuses are logged with "903"/"GPC_ERR".
     * 503 reuses the server_generic texts but passes no dialog code, unlike the "1013" the other
     * handlers attach.
     */
    private fun loginError(error: Exception, activity: Activity, action: () -> Unit) {

        if (error is HttpException) {
            val errorBody = (error as? HttpException)?.response()?.errorBody()?.string()

            if (errorBody != null) {
                when (error.code()) {
                    // 500 shows the generic retry dialog without a code and then logs.
                    500 -> {
                        showGenericError(activity, action, null)
                        CrashlyticsManager.sendLogForGenericError(error, "903", "GPC_ERR")
                    }
                    503 -> showCustomError(
                        activity,
                        action,
                        R.string.server_generic_error_title,
                        R.string.server_generic_error_on_token_login,
                        null
                    )
                    504 -> showCustomError(
                        activity,
                        action,
                        R.string.xpay_timeout_error_title,
                        R.string.timeout_error_message,
                        null
                    )
                    else -> {
                        // Unlisted statuses, such as 400 or 401, go to showIntervalError, which
                        // first checks connectivity.
                        showIntervalError(activity, action)
                        CrashlyticsManager.sendLogForGenericError(error, "903", "GPC_ERR")
                    }
                }
            }

        } else if (error is UnknownHostException) {
            showCustomError(
                activity,
                action,
                R.string.xpay_timeout_error_title,
                R.string.timeout_error_message,
                null
            )
        } else if (error is CertificateException) {
            if (error.message?.contains(VPN_ERROR_CERTIFICATE_EXCEPTION) == true)
                showCustomError(
                    activity,
                    action,
                    R.string.call_blocked_error_title,
                    R.string.call_blocked_error_desc,
                    null
                )
            else
                showCustomError(
                    activity,
                    action,
                    R.string.xpay_timeout_error_title,
                    R.string.timeout_error_message,
                    null
                )
        } else if (error is ConnectException) {
            if (error.message?.contains(VPN_ERROR_CONNECT_EXCEPTION) == true)
                showCustomError(
                    activity,
                    action,
                    R.string.call_blocked_error_title,
                    R.string.call_blocked_error_desc,
                    null
                )
            else
                showCustomError(
                    activity,
                    action,
                    R.string.xpay_timeout_error_title,
                    R.string.timeout_error_message,
                    null
                )

        } else if (error is SocketTimeoutException) {
            showCustomError(
                activity,
                action,
                R.string.xpay_timeout_error_title,
                R.string.timeout_error_message,
                null
            )
        } else if (error is StreamResetException) {
            showCustomError(
                activity,
                action,
                R.string.call_blocked_error_title,
                R.string.call_blocked_error_desc,
                null
            )
        } else if (error is SSLPeerUnverifiedException) {
            showCustomError(
                activity,
                action,
                R.string.call_blocked_error_title,
                R.string.call_blocked_error_desc,
                null
            )
        } else if (error is SSLHandshakeException) {
            showCustomError(
                activity,
                action,
                R.string.call_blocked_error_title,
                R.string.call_blocked_error_desc,
                null
            )
        } else if (error is CertPathValidatorException) {
            showCustomError(
                activity,
                action,
                R.string.call_blocked_error_title,
                R.string.call_blocked_error_desc,
                null
            )
        } else if (error is SocketException) {
            showCustomError(
                activity,
                action,
                R.string.bad_connection_error_title,
                R.string.bad_connection_error_desc,
                null
            )

        } else if (error is RuntimeException) {
            if (error.message != null && error.message!!.contains("EAI_NODATA")) {
                showCustomError(
                    activity,
                    action,
                    R.string.xpay_timeout_error_title,
                    R.string.timeout_error_message,
                    null
                )
            } else
                showGenericError(activity, action, null)
        } else
            showGenericError(activity, action, null)

    }

    /**
     * Handler for USER_REGISTRATION, with the widest status switch. On top of the dialogs it
     * shares with newPinError, 412 and 422 offer a go-to-login button bound to action. For 401 it
     * parses the body it has already read, which decides between a mandatory-update dialog and a
     * close-only one. Non-HTTP errors follow the common type chain and fall back to
     * showGenericError with no code.
     */
    private fun userRegistrationError(error: Exception, activity: Activity, action: () -> Unit) {

        if (error is HttpException) {
            val errorBody = (error as? HttpException)?.response()?.errorBody()?.string()

            // errorBody holds the text read once above. Only the 401 branch uses its content; the
            // other branches depend only on it being non-null.
            if (errorBody != null) {
                when (error.code()) {
                    503 -> showCustomError(
                        activity,
                        action,
                        R.string.server_generic_error_title,
                        R.string.server_generic_error_on_token_login,
                        "1013"
                    )

                    // 500 shows the already-registered texts, the same mapping as in newPinError,
                    // with the "RC_ERR_500_GEN" label.
                    500 -> {
                        showCustomError(
                            activity,
                            action,
                            R.string.already_registred_title,
                            R.string.telephone_already_registered_new,
                            null
                        )
                        CrashlyticsManager.sendLogForGenericError(error, "902", "RC_ERR_500_GEN")
                    }
                    // Unlike newPinError, 400 here logs with the "RC_ERR_GEN" label.
                    400 -> {
                        showIntervalError(activity, action)
                        CrashlyticsManager.sendLogForGenericError(error, "902", "RC_ERR_GEN")
                    }

                    // Both 412 and 422 use dialogs whose first button is go_to_login running
                    // action and whose second is a cancel button without a callback; neither sends
                    // a log.
                    412 -> showGoToLoginFromSignUpAgeError(activity, action)
                    422 -> showGoToLoginFromSignUpError(activity, action)

                    404 -> {
                        showCustomError(
                            activity,
                            action,
                            R.string.wrong_phone_number_captcha_error_title,
                            R.string.wrong_phone_number_captcha_error,
                            null
                        )
                        CrashlyticsManager.sendLogForGenericError(error, "902", "RC_ERR_400_GEN")
                    }
                    504 -> showCustomError(
                        activity,
                        action,
                        R.string.xpay_timeout_error_title,
                        R.string.timeout_error_message,
                        null
                    )

                    401 -> {
                        // The error body was already consumed above, so the read text is reused here
                        if ((try { Gson().fromJson(errorBody, ErrorResponse::class.java) } catch (e: JsonParseException) { null })?.error_description == ErrorCodes.FORCE_APP.toString()) {
                            // Example: if the parsed error_description equals
                            // ErrorCodes.FORCE_APP.toString(), the mandatory-update dialog appears
                            // and its OK button runs action. A body that is not valid JSON is
                            // caught as JsonParseException and becomes null, so the comparison is
                            // false.
                            showNewVersionAlert(activity, action)
                        } else {
                            // A 401 whose error description is anything but the FORCE_APP code gets a
                            // close-only dialog.
                            showCustomErrorCloseButtonOnly(
                                activity,
                                R.string.server_generic_error_title,
                                R.string.login_recaptcha_sdk_failure,
                                "1023"
                            )
                        }
                    }
                    else -> {
                        // An unlisted status and a missing body end the same way: the interval
                        // dialog plus an "ERR_GEN" log.
                        showIntervalError(activity, action)
                        CrashlyticsManager.sendLogForGenericError(error, "902", "ERR_GEN")
                    }
                }
            } else {
                showIntervalError(activity, action)
                CrashlyticsManager.sendLogForGenericError(error, "902", "ERR_GEN")
            }

        } else if (error is UnknownHostException) {
            showCustomError(
                activity,
                action,
                R.string.xpay_timeout_error_title,
                R.string.timeout_error_message,
                null
            )
        } else if (error is CertificateException) {
            if (error.message?.contains(VPN_ERROR_CERTIFICATE_EXCEPTION) == true)
                showCustomError(
                    activity,
                    action,
                    R.string.call_blocked_error_title,
                    R.string.call_blocked_error_desc,
                    null
                )
            else
                showCustomError(
                    activity,
                    action,
                    R.string.xpay_timeout_error_title,
                    R.string.timeout_error_message,
                    null
                )
        } else if (error is ConnectException) {
            if (error.message?.contains(VPN_ERROR_CONNECT_EXCEPTION) == true)
                showCustomError(
                    activity,
                    action,
                    R.string.call_blocked_error_title,
                    R.string.call_blocked_error_desc,
                    null
                )
            else
                showCustomError(
                    activity,
                    action,
                    R.string.xpay_timeout_error_title,
                    R.string.timeout_error_message,
                    null
                )

        } else if (error is SocketTimeoutException) {
            showCustomError(
                activity,
                action,
                R.string.xpay_timeout_error_title,
                R.string.timeout_error_message,
                null
            )
        } else if (error is StreamResetException) {
            showCustomError(
                activity,
                action,
                R.string.call_blocked_error_title,
                R.string.call_blocked_error_desc,
                null
            )
        } else if (error is SSLPeerUnverifiedException) {
            showCustomError(
                activity,
                action,
                R.string.call_blocked_error_title,
                R.string.call_blocked_error_desc,
                null
            )
        } else if (error is SSLHandshakeException) {
            showCustomError(
                activity,
                action,
                R.string.call_blocked_error_title,
                R.string.call_blocked_error_desc,
                null
            )
        } else if (error is CertPathValidatorException) {
            showCustomError(
                activity,
                action,
                R.string.call_blocked_error_title,
                R.string.call_blocked_error_desc,
                null
            )
        } else if (error is SocketException) {
            showCustomError(
                activity,
                action,
                R.string.bad_connection_error_title,
                R.string.bad_connection_error_desc,
                null
            )

        } else if (error is RuntimeException) {
            if (error.message != null && error.message!!.contains("EAI_NODATA")) {
                showCustomError(
                    activity,
                    action,
                    R.string.xpay_timeout_error_title,
                    R.string.timeout_error_message,
                    null
                )
            } else
                showGenericError(activity, action, null)
        } else
            showGenericError(activity, action, null)

    }

    /**
     * Handler for SIGN_UP_STEP_2. Unlike the others, it switches on the status without reading the
     * body first, reads and parses the body only for 400, and is the only handler that uses
     * serviceChosen. Unlisted statuses get showGenericError with no code.
     */
    private fun userRegistrationErrorStep2(error: Exception, activity: Activity, serviceChosen: String? = null, action: () -> Unit) {

        if (error is HttpException) {
            val code = error.code()

            when (code) {
                503 -> showCustomError(
                    activity,
                    action,
                    R.string.server_generic_error_title,
                    R.string.server_generic_error_on_token_login,
                    "1013"
                )
                // A 401 here is treated as an interval error; it does not get the version check
                // used in userRegistrationError.
                401 -> showIntervalError(activity, action)
                404 -> {
                    // serviceChosen gates this branch: only the exact value GET_PIN_CODE leads to
                    // the phone-not-found dialog with code "1033" and a
                    // "903"/"GPC_PHONE_NOT_EXIST" log.
                    if (serviceChosen != null && serviceChosen == "GET_PIN_CODE") {
                        val message = activity.getString(R.string.captcha_error_phone_not_found)
                        // Built directly with AlertDialogManager rather than a helper, with no
                        // second button label or callback, so action is not offered from this
                        // dialog.
                        AlertDialogManager.showFullScreenErrorDialog(
                            activity,
                            R.string.important_warning_title,
                            message,
                            R.string.generic_close, null,
                            null, null,
                            "1033"
                        )
                        CrashlyticsManager.sendLogForGenericError(error, "903", "GPC_PHONE_NOT_EXIST")
                    }
                }

                400 -> {
                    val gson = Gson()
                    // The body is read only here, once the status is known to be 400, so other
                    // statuses leave it unread.
                    val errorBody = (error as? HttpException)?.response()?.errorBody()?.string()
                    // Gson's JsonSyntaxException is a JsonParseException and is caught here. Gson
                    // also returns null for a null or empty body, so all of these cases end in
                    // showIntervalError.
                    val body = try { gson.fromJson(errorBody, ErrorResponse::class.java) } catch (e: JsonParseException) { null }

                    // Example: a body whose error_description equals
                    // ErrorCodes.USER_BANNED.toString() shows the close-only login_denied dialog
                    // tagged "1009"; any other description goes to the interval dialog.
                    if (body != null && body.error_description == ErrorCodes.USER_BANNED.toString()) {
                        showCustomErrorCloseButtonOnly(
                            activity,
                            R.string.login_denied_title,
                            R.string.login_denied_user_banned,
                            "1009"
                        )
                    } else {
                        showIntervalError(activity, action)
                    }
                }


                else -> {
                    showGenericError(activity, action, null)
                }
            }
        } else if (error is UnknownHostException) {

            // From here down the non-HTTP chain matches recoveryLoginError type for type and in
            // the same order, including the ConnectException-before-SocketException rule.
            showCustomError(
                activity,
                action,
                R.string.xpay_timeout_error_title,
                R.string.timeout_error_message,
                null
            )
        } else if (error is CertificateException) {
            if (error.message?.contains(VPN_ERROR_CERTIFICATE_EXCEPTION) == true)
                showCustomError(
                    activity,
                    action,
                    R.string.call_blocked_error_title,
                    R.string.call_blocked_error_desc,
                    null
                )
            else
                showCustomError(
                    activity,
                    action,
                    R.string.xpay_timeout_error_title,
                    R.string.timeout_error_message,
                    null
                )
        } else if (error is ConnectException) {
            if (error.message?.contains(VPN_ERROR_CONNECT_EXCEPTION) == true)
                showCustomError(
                    activity,
                    action,
                    R.string.call_blocked_error_title,
                    R.string.call_blocked_error_desc,
                    null
                )
            else
                showCustomError(
                    activity,
                    action,
                    R.string.xpay_timeout_error_title,
                    R.string.timeout_error_message,
                    null
                )

        } else if (error is SocketTimeoutException) {
            showCustomError(
                activity,
                action,
                R.string.xpay_timeout_error_title,
                R.string.timeout_error_message,
                null
            )
        } else if (error is StreamResetException) {
            showCustomError(
                activity,
                action,
                R.string.call_blocked_error_title,
                R.string.call_blocked_error_desc,
                null
            )
        } else if (error is SSLPeerUnverifiedException) {
            showCustomError(
                activity,
                action,
                R.string.call_blocked_error_title,
                R.string.call_blocked_error_desc,
                null
            )
        } else if (error is SSLHandshakeException) {
            showCustomError(
                activity,
                action,
                R.string.call_blocked_error_title,
                R.string.call_blocked_error_desc,
                null
            )
        } else if (error is CertPathValidatorException) {
            showCustomError(
                activity,
                action,
                R.string.call_blocked_error_title,
                R.string.call_blocked_error_desc,
                null
            )
        } else if (error is SocketException) {
            showCustomError(
                activity,
                action,
                R.string.bad_connection_error_title,
                R.string.bad_connection_error_desc,
                null
            )

        } else if (error is RuntimeException) {
            if (error.message != null && error.message!!.contains("EAI_NODATA")) {
                showCustomError(
                    activity,
                    action,
                    R.string.xpay_timeout_error_title,
                    R.string.timeout_error_message,
                    null
                )
            } else
                showGenericError(activity, action, null)
        } else
            showGenericError(activity, action, null)
    }

    /**
     * Shows the server-error dialog whose text names a wait interval and a support address, with
     * retry bound to action. When NetworkConnectionMonitor reports no network, it shows the
     * no-connection dialog instead and returns, so only one of the two dialogs appears per call.
     */
    private fun showIntervalError(activity: Activity, action: () -> Unit) {
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            showConnectionError(activity, action)
            return
        }

        // The interval comes from the GENERIC_ERROR_TIME_INTERVAL preference; when the entry is
        // missing, getString returns the null default, and the bundled default string is used
        // instead.
        var errorInterval =
            SharedPreferenceManager.get().getString("GENERIC_ERROR_TIME_INTERVAL", null)

        if (errorInterval == null)
            errorInterval = activity.getString(R.string.generic_error_default_time_interval)

        // String.format fills the template's placeholders in order, interval first and
        // support_mail second, so generic_error_message needs two placeholders that take these
        // strings in that order. Example: a stored interval of "15" goes into the first
        // placeholder.
        var message = activity.getString(R.string.generic_error_message)
        message = String.format(
            message,
            errorInterval,
            activity.getString(R.string.support_mail)
        )

        // Close has no callback and retry wraps action in a new lambda. The code is always "1000",
        // whatever status led here.
        AlertDialogManager.showFullScreenErrorDialog(
            activity,
            R.string.server_generic_error_title,
            message,
            R.string.generic_close, null,
            R.string.retry, { action.invoke() },
            "1000"
        )

    }

    /**
     * Reached only from showIntervalError when offline. Its retry runs the same action the caller
     * passed in, and the dialog is tagged "1001".
     */
    private fun showConnectionError(activity: Activity, action: () -> Unit) {

        val message = activity.getString(R.string.no_connection_alert_desc_for_login)

        AlertDialogManager.showFullScreenErrorDialog(
            activity,
            R.string.no_connection_alert_title,
            message,
            R.string.generic_close, null,
            R.string.retry, { action.invoke() },
            "1001"
        )

    }

    /**
     * Fallback used by most handlers. The message text is fixed, and errorCode passes through
     * unchanged, so each caller chooses between a code such as "1000" and null.
     */
    private fun showGenericError(activity: Activity, action: () -> Unit, errorCode: String?) {

        val message = activity.getString(R.string.generic_error_retry_no_connection)

        AlertDialogManager.showFullScreenErrorDialog(
            activity,
            R.string.generic_something_went_wrong_error,
            message,
            R.string.generic_close, null,
            R.string.retry, { action.invoke() },
            errorCode
        )

    }

    /**
     * Shared by most branches: it resolves the message resource to text here, passes the title as
     * a resource id, and always supplies a Close button plus a retry button that runs action;
     * errorCode may be null.
     */
    private fun showCustomError(
        activity: Activity,
        action: () -> Unit,
        title: Int,
        message: Int,
        errorCode: String?
    ) {
        val messageStr = activity.getString(message)

        AlertDialogManager.showFullScreenErrorDialog(
            activity,
            title,
            messageStr,
            R.string.generic_close, null,
            R.string.retry, { action.invoke() },
            errorCode
        )

    }

    /**
     * Same dialog as showCustomError but with only the Close button. No retry label or callback is
     * passed, so no caller action can run from it.
     */
    private fun showCustomErrorCloseButtonOnly(
        activity: Activity,
        title: Int,
        message: Int,
        errorCode: String?
    ) {
        val messageStr = activity.getString(message)

        AlertDialogManager.showFullScreenErrorDialog(
            activity,
            title,
            messageStr,
            R.string.generic_close, null,
            null, null,
            errorCode
        )

    }


    /**
     * Close-only twin of showIntervalError with the same interval lookup and message format but no
     * connectivity check, so it shows the server-error text even when offline.
     */
    private fun showIntervalErrorCloseButtonOnly(activity: Activity) {

        var errorInterval =
            SharedPreferenceManager.get().getString("GENERIC_ERROR_TIME_INTERVAL", null)

        if (errorInterval == null)
            errorInterval = activity.getString(R.string.generic_error_default_time_interval)

        var message = activity.getString(R.string.generic_error_message)
        message = String.format(
            message,
            errorInterval,
            activity.getString(R.string.support_mail)
        )

        AlertDialogManager.showFullScreenErrorDialog(
            activity,
            R.string.server_generic_error_title,
            message,
            R.string.generic_close, null,
            null, null,
            "1000"
        )

    }

    /**
     * Here the first button is go_to_login and runs action, while the second, cancel, has no
     * callback; the code is "1020". Used for status 422.
     */
    private fun showGoToLoginFromSignUpError(activity: Activity, action: () -> Unit) {
        val message = activity.getString(R.string.telephone_already_registered_new)

        AlertDialogManager.showFullScreenErrorDialog(
            activity,
            R.string.error_already_registred_title,
            message,
            R.string.go_to_login, { action.invoke() },
            R.string.generic_cancel, null,
            "1020"
        )

    }

    /**
     * Same two-button layout as showGoToLoginFromSignUpError with the age_error_message text and
     * code "1021"; used for status 412.
     */
    private fun showGoToLoginFromSignUpAgeError(activity: Activity, action: () -> Unit) {

        val message = activity.getString(R.string.age_error_message)

        AlertDialogManager.showFullScreenErrorDialog(
            activity,
            R.string.notice_dialog_title,
            message,
            R.string.go_to_login, { action.invoke() },
            R.string.generic_cancel, null,
            "1021"
        )

    }

    /**
     * Formats mandatory_update_desc with app_name as its only argument. The single OK button runs
     * action, no second button is passed, and the code is "1011". Reached only from the FORCE_APP
     * case of a 401 in userRegistrationError.
     */
    private fun showNewVersionAlert(activity: Activity, action: () -> Unit) {
        val message = activity.getString(R.string.mandatory_update_desc)
        val messageToShow = String.format(message, activity.getString(R.string.app_name))

        AlertDialogManager.showFullScreenErrorDialog(
            activity,
            R.string.mandatory_update_title,
            messageToShow,
            R.string.ok, { action.invoke() },
            null, null,
            "1011"
        )
    }

}
