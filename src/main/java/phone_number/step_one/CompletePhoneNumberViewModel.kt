/*
 * Submits a phone number for the logged-in user and turns the server's reply into a UI signal.
 * confirmPhoneNumber checks connectivity and sends the request on the io scheduler. It handles the
 * reply on the main thread: it navigates to PIN entry, asks for a reCAPTCHA challenge, or posts a
 * fullscreen alert whose retry button calls confirmPhoneNumber again. Request failures go to
 * handleRegistrationError, which maps HTTP status codes to an inline error, a service-unavailable
 * event, a dialog or a generic fullscreen error. Every subscription is held in one
 * CompositeDisposable that is cleared with the view model.
 */
package phone_number.step_one

import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.renrafen.vending.R
import com.renrafen.vending.manager.network.http.errors.ErrorCodes
import com.renrafen.vending.model.dto.UserPrivacyAndTermsModel
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.ui.base.BaseViewModel
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.util.NetworkConnectionMonitor
import com.renrafen.vending.util.network.SmartVendingClient

import alleria.RecaptchaChallengeObject

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import retrofit2.HttpException

@HiltViewModel
class CompletePhoneNumberViewModel @Inject constructor(): BaseViewModel() {

    /**
     * Holds each setPhoneNumber subscription, so clearing it in onCleared disposes requests still
     * in flight and their callbacks no longer post to the LiveData below.
     */
    private val disposables = CompositeDisposable()

    override fun onCleared() {
        disposables.clear()
        super.onCleared()
    }

    /**
     * The Triple carries, in order, the user id, the access token and the smsGetTimeout from a
     * successful reply.
     */
    val confirmPinNavigation: MutableLiveData<Event<Triple<String, String?, Long?>>> by lazy{ MutableLiveData<Event<Triple<String, String?, Long?>>>() }
    val serviceUnavailable : MutableLiveData<Event<Unit>> by lazy{MutableLiveData<Event<Unit>>()}
    /**
     * Unlike the other outputs this is not wrapped in Event and carries the text of an inline
     * error for the number field.
     */
    val setError : MutableLiveData<String> by lazy{MutableLiveData<String>()}
    val onGoToRecaptchaChallenge : MutableLiveData<Event<RecaptchaChallengeObject>> by lazy{MutableLiveData<Event<RecaptchaChallengeObject>>()}

    /**
     * html and action are only used when the server answers CHALLENGE_REQUIRED.
     * fromVisualChallenge is sent with the request and is set to true on the resubmission after a
     * solved challenge.
     */
    fun confirmPhoneNumber(context: Context, phoneWithPrefix: String, countryIsoCode: String,
                           userPrivacy: UserPrivacyAndTermsModel?,
                           tokenCaptcha: String?,
                           html: String? = null,
                           action: String? = null,
                           fromVisualChallenge: Boolean = false): Unit {

        // Precondition: a user must be logged in, because the id is force-unwrapped when the
        // request is built and a null id throws there before any request is made.
        val userId = UserDAO.getLoggedUserId()
        val tokens = UserDAO.getOAuthTokens()
        // A missing "accessToken" entry gives null, which is sent on as is.
        val accessToken = tokens["accessToken"] as String?

        if (NetworkConnectionMonitor.Network.isConnected()) {
            disposables.add(SmartVendingClient.setPhoneNumber(context, userId!!, phoneWithPrefix, countryIsoCode, userPrivacy,
                accessToken,token = tokenCaptcha,
                fromVisualChallenge = fromVisualChallenge)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { showLoading.postValue(Event(true)) }
                .doOnComplete { showLoading.postValue(Event(false)) }
                .doOnTerminate { showLoading.postValue(Event(false)) }
                .doOnError {  showLoading.postValue(Event(false)) }
                .subscribe(
                    {
                        // A null message is read as success and leads to PIN navigation. Any
                        // non-null message is handled by one of the four branches below.
                        if(it.message != null){
                            if(it.message == "RECAPTCHA_ERROR"){
                                // With errorCode "77" the text becomes the retry text followed by
                                // "[", the error-code label, "77" and "]".
                                val message = context.getString(R.string.generic_temporary_error_retry) + "[" + context.getString(R.string.error_code_text) + it.errorCode + "]"
                                val alertObject = Alert.FullscreenWithMessage(R.string.generic_something_went_wrong_error, message, R.string.retry,
                                    {
                                        // The retry sends the same captcha token and keeps html,
                                        // action and the visual-challenge flag.
                                        confirmPhoneNumber(
                                            context = context, phoneWithPrefix = phoneWithPrefix, countryIsoCode = countryIsoCode,
                                            userPrivacy = userPrivacy, tokenCaptcha = tokenCaptcha,
                                            html = html, action = action, fromVisualChallenge = fromVisualChallenge
                                        )
                                    })
                                alertDialog.postValue(Event(alertObject))
                            }
                            // A challenge without html to show falls through to the generic error handling
                            else if(it.message == "CHALLENGE_REQUIRED" && (!html.isNullOrEmpty() || !html.isNullOrBlank())){
                                    // Solving the challenge resubmits with the fresh token and
                                    // fromVisualChallenge = true. A null action becomes "" for the
                                    // challenge.
                                    val recaptchaChallengeObject = RecaptchaChallengeObject(html = html, action =  action?:"", onSuccess = chG@{ captchaVCToken ->
                                        confirmPhoneNumber(context = context, phoneWithPrefix = phoneWithPrefix,
                                            countryIsoCode = countryIsoCode, userPrivacy = userPrivacy,
                                            tokenCaptcha = captchaVCToken,
                                            html = html, action = action,
                                            fromVisualChallenge = true
                                        )
                                    // Only leaves the callback. The resubmission above is the
                                    // whole effect of a solved challenge.
                                    return@chG },
                                        onError = {
                                            alertDialog.postValue(Event(
                                                Alert.FullscreenWithMessage(R.string.server_generic_error_title, context.getString(R.string.login_recaptcha_sdk_failure) +" [1019]",
                                                    R.string.generic_close, null)))
                                        },
                                        onCancel = {})
                                    // The view observes this event to present the challenge.
                                    // onCancel does nothing, so cancelling leaves the screen as it
                                    // was.
                                    onGoToRecaptchaChallenge.postValue(Event(recaptchaChallengeObject))
                                }
                                else if(it.result == "ko" && it.errorCode != null) {
                                    // An empty or blank errorCode adds no bracketed suffix. The
                                    // message then ends in a single space.
                                    val errorCodeString = if(it.errorCode.isEmpty() || it.errorCode.isBlank()){
                                        ""
                                    }
                                    else{
                                        "[" + context.getString(R.string.error_code_text) + it.errorCode + "]"
                                    }
                                    val message = it.message + " " + errorCodeString
                                    // This retry passes only the first five arguments, so html,
                                    // action and fromVisualChallenge revert to null, null and
                                    // false.
                                    val alertObject = Alert.FullscreenWithMessage(R.string.generic_something_went_wrong_error, message, R.string.retry,
                                        {confirmPhoneNumber(context = context, phoneWithPrefix = phoneWithPrefix, countryIsoCode = countryIsoCode, userPrivacy = userPrivacy, tokenCaptcha = tokenCaptcha)}, R.string.generic_close, null)
                                    alertDialog.postValue(Event(alertObject))
                                }
                                else{
                                    // Reached for any other message, such as CHALLENGE_REQUIRED
                                    // without html, or "ko" with a null errorCode.
                                    val message = it.message ?: context.getString(R.string.generic_error_message) + " [1000]"
                                    val alertObject = Alert.FullscreenWithMessage(R.string.generic_something_went_wrong_error, message, R.string.retry,
                                        {confirmPhoneNumber(context = context, phoneWithPrefix = phoneWithPrefix, countryIsoCode = countryIsoCode, userPrivacy = userPrivacy, tokenCaptcha = tokenCaptcha)}, R.string.generic_close, null)
                                    alertDialog.postValue(Event(alertObject))
                                }
                        }
                        else {
                            // userId is known to be non-null here because it was force-unwrapped
                            // when the request was built.
                            confirmPinNavigation.postValue(Event(Triple(userId, accessToken, it.smsGetTimeout)))
                        }
                    },
                    {throwable ->
                        throwable.printStackTrace()
                        // Thrown errors, including HTTP error statuses, land here. The loading
                        // indicator has already been hidden by the doOnError step.
                        handleRegistrationError(context, throwable)
                    }
                ))
        }
        else{
            // Offline, no request is made. The retry keeps html, action and the visual-challenge
            // flag.
            alertDialog.postValue(Event(Alert.Fullscreen(R.string.notice_dialog_title, R.string.error_no_internet_connection, R.string.retry,
                { confirmPhoneNumber(context, phoneWithPrefix, countryIsoCode, userPrivacy, tokenCaptcha, html, action, fromVisualChallenge)}, R.string.generic_close, null)))
        }
    }

    /**
     * Classifies first by exception type and then, for HttpException, by status code. Any other
     * throwable gets the generic fullscreen error.
     */
    private fun handleRegistrationError(context: Context, throwable: Throwable) {
        when (throwable) {
            is HttpException -> {

                val paymentException: HttpException = throwable as HttpException
                when (paymentException.code()) {
                    400 -> {
                        // The whole error body is read as one string and compared exactly with
                        // ErrorCodes.INVALID_PHONE_NUMBER.toString(). Any other 400 body, or a
                        // missing one, gets the generic error.
                        val errorBody = paymentException.response()?.errorBody()?.string()
                        if (errorBody != null && errorBody == ErrorCodes.INVALID_PHONE_NUMBER.toString()){
                            // Shown as an inline field error rather than as a dialog, so the user
                            // can correct the number in place.
                            setError.postValue(context.getString(R.string.fake_num_registration_error))
                        } else {
                            showGenericErrorFullScreen {}
                        }
                    }

                    // Only a signal. The observer decides how to present the outage.
                    503 -> serviceUnavailable.postValue(Event(Unit))

                    422 ->{
                        // Unlike the other cases, this dialog is shown directly through
                        // AlertDialogManager with the given context instead of through the
                        // alertDialog LiveData. Its close button does nothing beyond dismissing
                        // it.
                        AlertDialogManager.showAlert(context,
                            R.string.notice_dialog_title,
                            R.string.update_phone_number_error,
                            R.string.generic_close)
                        { _, _ -> }
                    }

                    else -> showGenericErrorFullScreen {}
                }
            }

            else ->  showGenericErrorFullScreen {}
        }

    }
}
