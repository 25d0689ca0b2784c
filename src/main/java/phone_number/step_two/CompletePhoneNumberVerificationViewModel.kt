/*
 * Drives the second phone-verification step: it confirms an entered PIN, asks the server for a new
 * one, and publishes a mm:ss countdown between requests. Each network call first checks
 * connectivity, then runs on the io scheduler with results observed on the main thread, and
 * reports through LiveData events that the screen observes. A confirmed PIN leads to a profile
 * fetch whose completeness picks the next screen. A PIN request posts a timer-start event before
 * the call, and every failure branch except the visual challenge posts a stop event. All
 * subscriptions share one CompositeDisposable, which is cleared when the view model is cleared.
 */
package phone_number.step_two

import android.content.Context
import android.os.CountDownTimer
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.renrafen.vending.R
import com.renrafen.vending.manager.network.http.HttpManager
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.ui.base.BaseViewModel
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.util.NetworkConnectionMonitor
import com.renrafen.vending.util.network.SmartVendingClient
import alleria.RecaptchaChallengeObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.net.UnknownHostException
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import retrofit2.HttpException

@HiltViewModel
class CompletePhoneNumberVerificationViewModel @Inject constructor() : BaseViewModel() {

    //region VARIABLES
    private val disposables = CompositeDisposable()
    /**
     * The Triple holds the formatted mm:ss text, its colour (grey while counting, primary once a new
     * PIN may be asked for), and whether the countdown has finished.
     */
    val timerLayoutInfo: MutableLiveData<Triple<String, Int, Boolean>> by lazy { MutableLiveData<Triple<String, Int, Boolean>>() }

    /**
     * Nothing in this class posts to this field; the timer colour travels inside the
     * timerLayoutInfo Triple instead.
     */
    val timerColor: MutableLiveData<Int> by lazy { MutableLiveData<Int>() }
    /**
     * Posted only when confirming a PIN fails with HTTP 503.
     */
    val serviceUnavailable: MutableLiveData<Event<Unit>> by lazy { MutableLiveData<Event<Unit>>() }
    val updateUserDAO: MutableLiveData<Event<Unit>> by lazy { MutableLiveData<Event<Unit>>() }
    val setError: MutableLiveData<String> by lazy { MutableLiveData<String>() }
    val closeNavigation: MutableLiveData<Event<Unit>> by lazy { MutableLiveData<Event<Unit>>() }
    val proceedWithCompleteProfile: MutableLiveData<Event<Unit>> by lazy { MutableLiveData<Event<Unit>>() }
    val notifyCountDownTimerStop: MutableLiveData<Event<Unit>> by lazy { MutableLiveData<Event<Unit>>() }
    /**
     * Fired by the retry button of the RECAPTCHA_ERROR alert, so the screen can obtain a fresh
     * captcha token and ask again.
     */
    val retryOnCaptchaFailure: MutableLiveData<Event<Unit>> by lazy { MutableLiveData<Event<Unit>>() }
    val notifyCountDownTimerStart: MutableLiveData<Event<Unit>> by lazy { MutableLiveData<Event<Unit>>() }
    val changePinCode: MutableLiveData<Event<Unit>> by lazy { MutableLiveData<Event<Unit>>() }
    /**
     * Carries the challenge HTML and action together with the callbacks the screen must invoke
     * when the visual challenge ends.
     */
    val onGoToRecaptchaChallenge: MutableLiveData<Event<RecaptchaChallengeObject>> by lazy { MutableLiveData<Event<RecaptchaChallengeObject>>() }

    //endregion

    //region HELPERS
    fun countDownForNewPin(context: Context, timeout: Long): CountDownTimer {
        // Publishes the remaining time once per INTERVAL until the timeout expires
        val countdown = object : CountDownTimer(timeout, INTERVAL) {
            override fun onTick(millisUntilFinished: Long) {
                // The tick converts milliseconds to whole seconds, so 125400 ms left gives 125
                // seconds, posted as "02:05".
                val seconds = (millisUntilFinished / INTERVAL).toInt()
                timerLayoutInfo.postValue(Triple(String.format("%02d:%02d", seconds / 60, seconds % 60), ContextCompat.getColor(context, R.color.semiGrey), false))
            }

            override fun onFinish() {
                // The true flag marks the countdown as expired.
                timerLayoutInfo.postValue(Triple("00:00", ContextCompat.getColor(context, R.color.colorPrimary), true))
            }
        }
        // The timer is returned without being started, so the caller must call start() and cancel
        // it when it is no longer needed.
        return countdown
    }

    /**
     * When offline, no request is made; instead a fullscreen alert is shown whose retry button
     * calls this method again with the same arguments.
     */
    fun confirmPhoneNumber(context: Context, pinCode: String, mobile: String) {
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            alertDialog.postValue(
                Event(
                    Alert.Fullscreen(
                        title = R.string.notice_dialog_title,
                        message = R.string.error_no_internet_connection,
                        primaryButtonText = R.string.retry,
                        primaryButtonCallback = { confirmPhoneNumber(context, pinCode, mobile) },
                        secondButtonText = R.string.generic_close,
                        secondButtonCallback = null
                    )
                )
            )
            return
        }
        // The !! on userId below throws if no user is logged in. The access token is read from the
        // "accessToken" key and passed on even if it is null.
        val userId = UserDAO.getLoggedUserId()
        val accessToken = UserDAO.getOAuthTokens()["accessToken"]
        // The loading flag is shown on subscribe and hidden when the call ends, whether it
        // succeeds or fails.
        disposables.add(SmartVendingClient.confirmPhoneNumber(
            context,
            userId!!,
            mobile,
            pinCode,
            accessToken,
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doOnSubscribe { showLoading.postValue(Event(true)) }
            .doOnTerminate { showLoading.postValue(Event(false)) }
            .doOnError { showLoading.postValue(Event(false)) }
            .subscribe(
                {
                    // The user data refresh and the PIN change are signalled before the profile
                    // fetch that decides where to navigate.
                    updateUserDAO.postValue(Event(Unit))
                    changePinCode.postValue(Event(Unit))
                    chooseCorrectNavigation(context)
                },
                {
                    it.printStackTrace()
                    // Only a 503 is reported as service unavailable. Any other failure, including
                    // network errors, is shown as an invalid PIN.
                    if (it is HttpException && it.code() == 503)
                        serviceUnavailable.postValue(Event(Unit))
                    else
                        setError.postValue(context.getString(R.string.pincode_not_valid))
                }
            ))
    }

    /**
     * tokenCaptcha is the captcha token sent with the request. html and action are needed only if
     * the server demands a visual challenge, and fromVisualChallenge is true when the call is
     * repeated after that challenge succeeds.
     */
    fun requestNewPinCode(
        context: Context,
        isoCode: String,
        mobile: String,
        tokenCaptcha: String?,
        html: String? = null,
        action: String? = null,
        fromVisualChallenge: Boolean = false
    ) {
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            alertDialog.postValue(
                Event(
                    Alert.Fullscreen(
                        title = R.string.notice_dialog_title,
                        message = R.string.error_no_internet_connection,
                        primaryButtonText = R.string.retry,
                        primaryButtonCallback = { requestNewPinCode(context, isoCode, mobile, tokenCaptcha, html, action, fromVisualChallenge) },
                        secondButtonText = R.string.generic_close,
                        secondButtonCallback = null
                    )
                )
            )
            return
        }
        val userId = UserDAO.getLoggedUserId()
        val tokenData = UserDAO.getOAuthTokens()
        val accessToken = tokenData["accessToken"]

        // The countdown starts optimistically before the request, which is why the failure
        // branches below post notifyCountDownTimerStop.
        notifyCountDownTimerStart.postValue(Event(Unit))
        disposables.add(SmartVendingClient.setPhoneNumber(
            context,
            userId!!,
            mobile,
            isoCode,
            null,
            accessToken,
            tokenCaptcha,
            fromVisualChallenge
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doOnSubscribe { showLoading.postValue(Event(true)) }
            .doOnTerminate { showLoading.postValue(Event(false)) }
            .doOnComplete { showLoading.postValue(Event(false)) }
            .doOnError { showLoading.postValue(Event(false)) }
            .subscribe({
                // A null message is treated as success: nothing is posted and the countdown keeps
                // running.
                response ->
                val message = response.message
                if (message != null) {
                    // For example, errorCode "42" appends "[" + the error-code label + "42]" to
                    // the retry text.
                    if (message == "RECAPTCHA_ERROR") {
                        val errorCode = "[" + context.getString(R.string.error_code_text) + response.errorCode + "]"
                        val displayMessage = context.getString(R.string.generic_temporary_error_retry) + errorCode
                        alertDialog.postValue(Event(Alert.FullscreenWithMessage(
                            title = R.string.generic_something_went_wrong_error,
                            message = displayMessage,
                            primaryButtonText = R.string.retry,
                            primaryButtonCallback = {
                                retryOnCaptchaFailure.postValue(Event(Unit))
                            }
                        )))
                        notifyCountDownTimerStop.postValue(Event(Unit))
                    } else if (message == "CHALLENGE_REQUIRED" && (!html.isNullOrEmpty())) {
                        // This branch is taken only when HTML was supplied. Otherwise
                        // CHALLENGE_REQUIRED falls through to the branches below. On success the
                        // request is repeated with the challenge token and fromVisualChallenge set
                        // to true. A challenge error shows alert 1019, and a cancel does nothing.
                        onGoToRecaptchaChallenge.postValue(Event(RecaptchaChallengeObject(
                            html,
                            action ?: "",
                            onSuccess = { vcToken ->
                                requestNewPinCode(context, isoCode, mobile, vcToken, html, action, true)
                            },
                            onError = {
                                alertDialog.postValue(Event(
                                    Alert.FullscreenWithMessage(
                                        title = R.string.server_generic_error_title,
                                        message = context.getString(R.string.login_recaptcha_sdk_failure) + " [1019]",
                                        primaryButtonText = R.string.generic_close,
                                        primaryButtonCallback = null
                                    )
                                ))
                            },
                            onCancel = {}
                        )))
                        // This branch does not post a stop event, so the countdown is left running
                        // while the challenge is shown.
                        return@subscribe
                    } else if (response.result == "ko" && response.errorCode != null) {
                        // A blank errorCode gives an empty suffix, so the posted text is the
                        // message followed by a trailing space.
                        val errorCode =
                            if (!response.errorCode.isNullOrBlank())
                                "[" + context.getString(R.string.error_code_text) + response.errorCode + "]"
                            else ""
                        setError.postValue("$message $errorCode")
                        notifyCountDownTimerStop.postValue(Event(Unit))
                    } else {
                        // Reached for any other message, for example when result is not "ko" or
                        // errorCode is null. The text always ends in " [1000]".
                        setError.postValue((response.message ?: context.getString(R.string.generic_error_message)) + " [1000]")
                        notifyCountDownTimerStop.postValue(Event(Unit))
                    }
                }
            }, {
                it.printStackTrace()
                // A 503 or 401 ends in a logout, so only other errors show the message and stop
                // the countdown.
                if (!handleHttpError(context, it)) {
                    setError.postValue(context.getString(R.string.new_verification_code_error ))
                    notifyCountDownTimerStop.postValue(Event(Unit))
                }
            }))
    }

    /**
     * Returns true when the error was handled by logging the user out, and false when the caller
     * still has to report it.
     */
    private fun handleHttpError(
        mContext: Context,
        error: Throwable
    ): Boolean =
        when {
            error is HttpException && error.code() == 503 -> {
                // A 503 triggers the logout reserved for an unavailable service, with no message
                // to the user.
                HttpManager.getInstance().doRequest().doLogoutForServiceUnavailable()
                true
            }
            error is HttpException && error.code() == 401 -> {
                // The error consumer runs on the main thread because of observeOn, so the Toast
                // can be shown directly.
                Toast.makeText(mContext, R.string.refresh_expired, Toast.LENGTH_LONG).show()
                HttpManager.getInstance().doRequest().doLogout(false)
                true
            }
            else -> false
        }

    /**
     * Decides the screen that follows a confirmed PIN. When offline, it clears the loading flag
     * and posts a pair whose second lambda retries this method.
     */
    private fun chooseCorrectNavigation(mContext: Context) {
        showLoading.postValue(Event(true))
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            showLoading.postValue(Event(false))
            noConnection.postValue({ } to { chooseCorrectNavigation(mContext) })
            return
        }
        // This reads UserDAO.getUserId(), while the two request methods above use
        // getLoggedUserId().
        val userId = UserDAO.getUserId()
        disposables.add(SmartVendingClient.getProfileData(mContext, userId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doOnSubscribe { showLoading.postValue(Event(true)) }
            .doOnTerminate { showLoading.postValue(Event(false)) }
            .doOnError { showLoading.postValue(Event(false))
                // For HttpException or UnknownHostException a generic fullscreen error is shown,
                // and onErrorComplete then turns these errors into a plain completion, so neither
                // consumer below runs for them.
                if (it is HttpException || it is UnknownHostException) {
                    showGenericErrorFullScreen {  }
                }
            }
            .onErrorComplete { return@onErrorComplete (it is HttpException || it is UnknownHostException) }
            .subscribe({
                // If any of first name, surname or email is missing, the profile must be
                // completed. Only when all three are present does navigation close.
                if (it.userFirstName.isNullOrEmpty() ||
                    it.userSurname.isNullOrEmpty() ||
                    it.userEmail.isNullOrEmpty()
                )
                    proceedWithCompleteProfile.postValue(Event(Unit))
                else
                    closeNavigation.postValue(Event(Unit))
            }, { it.printStackTrace() }))
    }
    //endregion

    override fun onCleared() {
        // Clearing disposes of requests still in flight, so their callbacks cannot post to
        // LiveData after the view model is gone.
        disposables.clear()
        super.onCleared()
    }

    companion object {
        /**
         * INTERVAL is both the tick period in milliseconds and the divisor that turns the
         * remaining milliseconds into seconds.
         */
        const val INTERVAL = 1000L
    }
}
