/*
 * Requests a new PIN code for a phone number, with an optional reCAPTCHA step before it.
 * resendEmail works out the phone and region, then either checks reCAPTCHA status (when SMS is
 * forced) or calls getPinCode directly. Both network calls run on the io scheduler and deliver
 * results on the main thread. Outcomes reach the view only through Event-wrapped LiveData and
 * base-class alerts. Challenge tokens and retries re-enter getPinCode, and each subscription is
 * held in one CompositeDisposable that onCleared clears.
 */
package alleria

import android.content.Context
import android.os.Bundle

import androidx.lifecycle.MutableLiveData

import com.renrafen.vending.R
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.ui.base.BaseViewModel
import com.renrafen.vending.ui.update_user_pin_code.UpdatePinRepository
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.util.OSUtils
import com.renrafen.vending.util.network.SmartVendingClient

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import javax.net.ssl.HttpsURLConnection

import retrofit2.HttpException

/**
 * Each outgoing LiveData value is wrapped in Event, and values are set with postValue, so they can
 * be sent from any thread.
 */
@HiltViewModel
class CourtesyRenewPasswordViewModel @Inject constructor(val repository: UpdatePinRepository) : BaseViewModel(){
    val userEmail: MutableLiveData<Event<String>> by lazy { MutableLiveData() }
    /**
     * Posted when the server does not answer "ko", or answers "ko" without a message.
     */
    val pinSent: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }
    /**
     * Carries the dialog title and an optional message built from the server's message and error
     * code.
     */
    val showUserError: MutableLiveData<Event<Pair<String, String?>>> by lazy { MutableLiveData() }
    /**
     * Carries the site key, the phone number (or "" when null) and the reCAPTCHA URL (or "" when
     * null) so the view can run the captcha before asking for the PIN again.
     */
    val validateCaptchaAndProceed: MutableLiveData<Event<Triple<String, String, String>>> by lazy { MutableLiveData() }
    /**
     * In this class it is posted only when the reCAPTCHA status request fails; getPinCode failures
     * use the generic full-screen error instead.
     */
    val handleError: MutableLiveData<Event<Throwable>> by lazy { MutableLiveData() }
    /**
     * Posted for a CHALLENGE_REQUIRED answer when challenge HTML is available.
     */
    val onGoToRecaptchaChallenge: MutableLiveData<Event<RecaptchaChallengeObject>> by lazy { MutableLiveData() }

    /**
     * Holds the subscriptions from both network calls so onCleared can dispose of any that are
     * still pending.
     */
    private val disposables = CompositeDisposable()

    /**
     * The phone source is chosen in order: the logged-in user, then the last logged user's clone,
     * then the "phoneNumber" and "prefix" arguments.
     */
    fun resendEmail(context: Context, args: Bundle?, forceSMS: Boolean?) {
        // The Realm is closed when the block ends; mobile and isoCode are copied out as Strings
        // while it is still open.
        Realm.getDefaultInstance().use { realm->
            var mobile: String?
            var isoCode: String?

            if(UserDAO.getLoggedUserId() != null){
                UserDAO.getUser(realm).apply {
                    mobile = this.mobile
                    isoCode = this.isoCode
                }
            }else if(UserDAO.getLastLoggedUserClone() != null){
                UserDAO.getLastLoggedUserClone()!!.apply {
                    mobile = this.mobile
                    isoCode = this.isoCode
                }
            } else {
                // A null Bundle leaves mobile null, which later calls send as "".
                mobile = args?.getString("phoneNumber", "")
                // For example, a prefix of "+39" becomes the country code 39, which
                // PhoneNumberUtil maps to region "IT"; an empty or missing prefix leaves isoCode
                // null.
                val prefix = args?.getString("prefix", "")

                // The prefix is stored with its leading "+", which is dropped before parsing the country code
                isoCode = if (prefix.isNullOrEmpty()) null
                    else PhoneNumberUtil.createInstance(context).getRegionCodeForCountryCode(Integer.valueOf(prefix.substring(1)))
            }

            // true goes through the reCAPTCHA status check first; false and null both request the
            // PIN at once and pass forceSMS as null, not false.
            forceSMS?.also {
                if(it)
                    getRecaptchaStatus(context, isoCode, mobile)
                else
                    getPinCode(context, mobile, isoCode, null, null)
            } ?: getPinCode(context, mobile, isoCode, null, null)

        }
    }

    /**
     * Asks the server whether reCAPTCHA is active for the GET_PIN_CODE service, with SMS delivery
     * forced.
     */
    private fun getRecaptchaStatus(
        context: Context,
        countryIsoCode: String?,
        phoneNumber: String?
    ) {
        if (OSUtils.hasInternetConnection(context)) {
            // subscribeOn moves the request to the io scheduler, and observeOn delivers the
            // callbacks on the main thread.
            SmartVendingClient.getRecaptchaStatus(context, serviceType = "GET_PIN_CODE", hms = false, countryIsoCode = countryIsoCode ?: "", phoneNumber = phoneNumber ?: "", forceToSendBySms = true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { }
                .doOnSuccess { }
                .doOnError {  }
                .subscribe(
                {
                    // An ACTIVE status with no site key posts nothing. Any other status requests
                    // the PIN directly with forceSMS true and no token.
                    if (it.status == "ACTIVE") {
                        it.recaptchaSiteKey?.let { siteKey ->
                            validateCaptchaAndProceed.postValue(
                                Event(Triple(siteKey, phoneNumber ?: "", it.recaptchaUrl ?: ""))
                            )
                        }
                    } else {
                       getPinCode(context, phoneNumber, countryIsoCode, true, null)
                    }
                },
                {
                    // Any failure of the status request is handed to the view unchanged.
                    handleError.postValue(Event(it))
                }).let {
                disposables.add(it)
            }
        } else {
            // Offline, no request is made and only the base-class alert is shown.
            showNoNetworkAlert { }
        }
    }

    /**
     * html and action come from a CHALLENGE_REQUIRED round and are passed along on retries. token
     * is a reCAPTCHA token, and fromVisualChallenge is true only when the call is repeated after a
     * visual challenge.
     */
    fun getPinCode(context: Context,
                   mobile: String?,
                   countryIsoCode: String?,
                   forceSMS: Boolean?,
                   token: String?,
                   html: String? = null,
                   action: String? = null,
                   fromVisualChallenge: Boolean = false) {
        if (OSUtils.hasInternetConnection(context)) {
            // An HttpException with code 204 becomes completion, so neither the success nor the
            // error callback runs and only the loading indicator is hidden.
            SmartVendingClient.sendNewPin(context,
                    mobile?:"",
                    countryIsoCode?:"",
                    token,
                    forceSMS,
                    null,
                    fromVisualChallenge
            )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe { showLoading.postValue(Event(true)) }
                    .doOnComplete { showLoading.postValue(Event(false)) }
                    .doOnTerminate { showLoading.postValue(Event(false)) }
                    .doOnError{ e ->
                        showLoading.postValue(Event(false))
                    }
                    .onErrorComplete { it is HttpException && it.code() == HttpsURLConnection.HTTP_NO_CONTENT }
                    .subscribe(
                            {
                                // Only a "ko" result with a non-empty message is treated as a
                                // failure; a "ko" with no message, or any other result, counts as
                                // the PIN being sent.
                                when {
                                    it.result == "ko" -> {
                                        when {
                                            !it.message.isNullOrEmpty() -> {
                                                when (it.message) {
                                                    "RECAPTCHA_ERROR" -> {
                                                        // The retry button repeats this call with the same
                                                        // arguments, including the same token.
                                                        alertDialog.postValue(Event(Alert.FullscreenWithMessage(title = R.string.server_generic_error_title,
                                                                message = context.getString(R.string.login_recaptcha_sdk_failure) + " [1019]",
                                                                primaryButtonText = R.string.generic_close,
                                                                primaryButtonCallback = null,
                                                                secondButtonText = R.string.retry,
                                                                secondButtonCallback = {
                                                                    getPinCode(context, mobile, countryIsoCode, forceSMS, token, html, action, fromVisualChallenge)
                                                                },
                                                                null
                                                        )))
                                                    }
                                                    "CHALLENGE_REQUIRED" -> {
                                                        // On success, the challenge's token replaces the old
                                                        // one and fromVisualChallenge becomes true. On
                                                        // error, the alert has no retry button, and
                                                        // cancelling does nothing. When html is null or
                                                        // empty, no event is posted for this response.
                                                        if(!html.isNullOrEmpty() || !html.isNullOrBlank())
                                                            onGoToRecaptchaChallenge.postValue(Event(RecaptchaChallengeObject(
                                                                    html,
                                                                    action?: "",
                                                                    onSuccess = { vcToken ->
                                                                        getPinCode(context, mobile, countryIsoCode, forceSMS, vcToken, html, action, true)
                                                                    },
                                                                    onError = {
                                                                        alertDialog.postValue(Event(Alert.FullscreenWithMessage(
                                                                                title = R.string.server_generic_error_title,
                                                                                message = context.getString(R.string.login_recaptcha_sdk_failure) + " [1019]",
                                                                                primaryButtonText = R.string.generic_close,
                                                                                primaryButtonCallback = null,
                                                                                secondButtonText = null,
                                                                                secondButtonCallback = null,
                                                                                null
                                                                        )))
                                                                    },
                                                                    onCancel = {

                                                                    }
                                                            )))

                                                    }
                                                    else -> {
                                                        // The server's title is used when present, and the
                                                        // generic error title otherwise.
                                                        val title: String =
                                                                it.title ?: context.getString(R.string.server_generic_error_title)

                                                        // Example: message "Invalid number" with errorCode
                                                        // "E12" gives "Invalid number [" + the
                                                        // error_code_text string + "E12]". A null or empty
                                                        // errorCode gives the message alone.
                                                        val message: String? =
                                                                if (it.errorCode.isNullOrEmpty())
                                                                    it.message
                                                                else {
                                                                    // An errorCode made only of whitespace is dropped,
                                                                    // so the text is the message alone.
                                                                    if(!it.errorCode.isNullOrEmpty() && !it.errorCode.isNullOrBlank()) {
                                                                        it.message +
                                                                                " [" +
                                                                                context.getString(R.string.error_code_text) +
                                                                                it.errorCode +
                                                                                "]"
                                                                    }else
                                                                        "" + it.message

                                                                }

                                                        // message is non-empty on this path, because the
                                                        // branch above was entered only when it was not null
                                                        // or empty.
                                                        showUserError.postValue(Event(Pair(title, message)))
                                                    }
                                                }

                                            }
                                            else -> pinSent.postValue(Event(Unit))
                                        }
                                    }
                                    else -> pinSent.postValue(Event(Unit))

                                }
                            },
                            {
                                // Every other error, including non-204 HTTP codes, ends in the
                                // generic full-screen error with no retry from here.
                                it.printStackTrace()
                                showGenericErrorFullScreen { }
                            },
                            {
                                // NOT USED
                            })
                    .let { disposables.add(it) }
        } else {
            showNoNetworkAlert { }
        }
    }

    /**
     * Lets the view drive the base class's loading LiveData directly, outside the network calls.
     */
    fun showLoading(show: Boolean) {
        showLoading.postValue(Event(show))
    }

    /**
     * Clearing disposes of the pending subscriptions, so no callback posts to this view model
     * after it has been cleared.
     */
    override fun onCleared() {
        disposables.clear()
        super.onCleared()
    }
}
