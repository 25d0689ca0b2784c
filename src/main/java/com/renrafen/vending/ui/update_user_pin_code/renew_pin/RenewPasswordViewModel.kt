/*
 * Backs the renew-PIN screen. `updateView` moves the UI to the confirm step, `backNavigation`
 * returns it to the set-up step, and `changePin` sends old and new PINs to the repository and
 * turns the outcome into one-shot events. On an "ok" result the locally stored PIN is updated and
 * `successNavigation` fires. Other outcomes surface as an inline error or as fullscreen alerts
 * whose retry re-runs `changePin`. Every signal is wrapped in `Event` and sent with `postValue`,
 * so these methods can run off the main thread.
 */
package com.renrafen.vending.ui.update_user_pin_code.renew_pin

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.renrafen.vending.R
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.ui.base.BaseViewModel
import com.renrafen.vending.ui.update_user_pin_code.UpdatePinRepository
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.util.NetworkConnectionMonitor
import com.renrafen.vending.util.network.models.ChangePinCodeResponse
import com.renrafen.vending.util.network.models.ResultWrapper
import io.reactivex.disposables.CompositeDisposable
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

@HiltViewModel
class RenewPasswordViewModel @Inject constructor(
    private val repository: UpdatePinRepository
) :
    BaseViewModel() {

    private val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Carries the entered PIN plus the title and button string resources for the confirm step.
     */
    val updateViewInfo: MutableLiveData<Event<Triple<String, Int, Int>>> by lazy {
        MutableLiveData<Event<Triple<String, Int, Int>>>()
    }

    /**
     * Title and button resources for returning to the set-up step.
     */
    val backPress: MutableLiveData<Event<Pair<Int, Int>>> by lazy {
        MutableLiveData<Event<Pair<Int, Int>>>()
    }

    val clearEditText: MutableLiveData<Event<Unit>> by lazy {
        MutableLiveData()
    }

    val proceedWithRegularFlow: MutableLiveData<Event<Unit>> by lazy {
        MutableLiveData()
    }

    val successNavigation: MutableLiveData<Event<Unit>> by lazy {
        MutableLiveData()
    }

    val error: MutableLiveData<Event<String>> by lazy {
        MutableLiveData()
    }

    val hideBackPress: MutableLiveData<Event<Unit>> by lazy {
        MutableLiveData()
    }

    /**
     * Clears the field first so the confirm step starts empty, then hands the first entry along
     * with the confirm labels.
     */
    fun updateView(password: String) {
        clearEditText.postValue(Event(Unit))
        updateViewInfo.postValue(
            Event(
                Triple(
                    password,
                    R.string.confirm_password_title,
                    R.string.generic_confirm_button
                )
            )
        )
    }

    /**
     * Restores the "set up new PIN" title and "continue" button after clearing the input.
     */
    fun backNavigation() {
        clearEditText.postValue(Event(Unit))
        backPress.postValue(Event(Pair(R.string.set_up_new_pin_title, R.string.continue_btn)))
    }

    /**
     * Connectivity is checked before any loading state is shown; `context` is used only to resolve
     * strings for messages.
     */
    suspend fun changePin(newPinCode: String, oldPin: String, context: Context) {
        when (NetworkConnectionMonitor.Network.isConnected()) {
            true -> {
                showLoading.postValue(Event(true))
                when (val result = wrapApiCall { repository.changePinCode(oldPin, newPinCode) }) {
                    is ResultWrapper.Success -> {
                        showLoading.postValue(Event(false))
                        // The local PIN is written only after the server replies "ok".
                        // `updateView` also posts a clear and a confirm-step update before success
                        // is signalled.
                        if (result.response.result == "ok") {
                            updateView(newPinCode)
                            UserDAO.updateUserPin(newPinCode)
                            successNavigation.postValue(Event(Unit))
                        } else {
                            // A "ko" result with a message is posted inline as the message
                            // followed by the `error_code_text` string and `errorCode` in
                            // brackets. For example, message "X" with code 12 gives "X
                            // [<error_code_text> 12]". A result other than "ok" or "ko" posts
                            // nothing after hiding the loader.
                            if (result.response.result == "ko") {
                                if (result.response.message != null) {
                                    error.postValue(Event(result.response.message + " [${context.getString(R.string.error_code_text)} ${result.response.errorCode}]"))
                                } else {
                                    // The back press is hidden while the fullscreen alert is up.
                                    hideBackPress.postValue(Event(Unit))
                                    alertDialog.postValue(
                                        Event(
                                            Alert.FullscreenWithMessage(
                                                title = R.string.generic_something_went_wrong_error,
                                                message = result.response.message ?: context.getString(R.string.generic_temporary_error_retry),
                                                primaryButtonText = R.string.retry,
                                                primaryButtonCallback = {
                                                    viewModelScope.launch {
                                                        // Retry relaunches the whole call with the same
                                                        // arguments, re-checking connectivity and showing
                                                        // loading again.
                                                        changePin(newPinCode, oldPin, context)
                                                    }
                                                },
                                                secondButtonText = R.string.generic_close,
                                                secondButtonCallback = {}
                                            )
                                        )
                                    )
                                }
                            }
                        }
                    }
                    is ResultWrapper.Error -> {
                        // Both the error result and any other wrapper type hide the loader and
                        // show the shared generic fullscreen error.
                        showLoading.postValue(Event(false))
                        showGenericErrorFullScreen {}
                    }
                    else -> {
                        showLoading.postValue(Event(false))
                        showGenericErrorFullScreen {}
                    }
                }
            }
            // Offline, loading was never shown, so the alert only hides back press. Close still
            // posts `false` to reset the loader, and retry starts over from the connectivity
            // check.
            false -> {
                hideBackPress.postValue(Event(Unit))
                alertDialog.postValue(
                    Event(
                        Alert.Fullscreen(
                            title = R.string.generic_something_went_wrong_error,
                            message = R.string.generic_error_retry_no_connection,
                            primaryButtonText = R.string.retry,
                            primaryButtonCallback = {
                                viewModelScope.launch {
                                    changePin(newPinCode, oldPin, context)
                                }
                            },
                            secondButtonText = R.string.generic_close,
                            secondButtonCallback = { showLoading.postValue(Event(false)) }
                        )
                    )
                )
            }
        }
    }
}
