package com.renrafen.vending.ui.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.renrafen.vending.R
import com.renrafen.vending.manager.NewFullScreenAlertManager
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.util.network.models.ResultWrapper

abstract class BaseViewModel: ViewModel() {

    /**
     *
     * All the showXXX and manager objects below are considered "global" for what concerns a single screen,
     * so anything you would want to show using one of these objects (when an error happens while fetching data
     * or a loading indicator during data fetching) must be declared and initialised by default in this
     * BaseViewModel
     */

    val alertDialog: MutableLiveData<Event<Alert>> by lazy { MutableLiveData() }
    val showLoading: MutableLiveData<Event<Boolean>> by lazy { MutableLiveData() }
    val sessionExpiredNavigation : MutableLiveData<Event<Unit>> by lazy { MutableLiveData () }
    val serviceUnavailableNavigation : MutableLiveData<Event<Unit>> by lazy { MutableLiveData () }
    /**
     * Unlike the Event fields, this holds raw callbacks, so LiveData hands the last pair again to
     * every new observer.
     */
    val noConnection : MutableLiveData<Pair<()->Unit,()->Unit>> by lazy { MutableLiveData () }
    val goToStore : MutableLiveData<Pair<()->Unit,()->Unit>> by lazy { MutableLiveData () }

    /**
     * Created eagerly with the view model, unlike the lazy LiveData fields.
     */
    val fullScreenManager: NewFullScreenAlertManager = NewFullScreenAlertManager()
    val certificateErrorNavigation : MutableLiveData<Event<Unit>> by lazy { MutableLiveData () }


    protected fun showGenericErrorFullScreen(buttonClick: (() -> Unit)? = null){
        alertDialog.postValue(
            Event(
                Alert.Fullscreen(
                    R.string.generic_something_went_wrong_error,
                    R.string.generic_temporary_error_retry,
                    R.string.generic_close,
                    buttonClick
                )
            )
        )
    }

    fun doLogoutForSessionExpired(){
        sessionExpiredNavigation.postValue(Event(Unit))
    }

    protected fun showGenericErrorAlert(buttonClick: (() -> Unit)? = null){
        showSimpleAlert(
            titleRes = R.string.generic_something_went_wrong_error,
            messageRes = R.string.generic_temporary_error_retry,
            buttonClick = buttonClick
        )
    }

    protected fun showNoNetworkAlert(buttonClick: (() -> Unit)? = null){
        showSimpleAlert(
            titleRes = R.string.notice_dialog_title,
            messageRes = R.string.error_no_internet_connection,
            buttonClick = buttonClick
        )
    }

    /**
     * Every alert shares alertDialog, and postValue keeps only the latest pending value, so two
     * alerts posted before dispatch show just the second.
     */
    protected fun showSimpleAlert(titleRes: Int, messageRes: Int, buttonClick: (() -> Unit)? = null){
        alertDialog.postValue(Event(Alert.Simple(
            titleId = titleRes,
            msgId = messageRes,
            buttonClick = buttonClick
        )))
    }

    /** Wrapper that automatically handles logout in case of an unauthorized error when trying to use APIs */
    suspend fun <T: Any> wrapApiCall(apiCall: suspend()-> ResultWrapper<T>): ResultWrapper<T> {
        val result = apiCall.invoke()
        // The result is always returned unchanged, so callers still see the error after navigation
        // is signalled.
        if(result is ResultWrapper.UnauthorizedError) {
            doLogoutForSessionExpired() /*real logout*/
        }
        else {
            // Checked only when the result is not UnauthorizedError, so at most one navigation
            // event is posted per call.
            if(result is ResultWrapper.ServiceUnavailableError) {
                doLogoutForServiceUnavailable() /*fake logout*/
            }
            else if(result is ResultWrapper.SSLPinningError) {
                doLogoutForCertificateError() /*fake logout*/
            }
        }
        return result
    }

    /** Signals navigation for a service unavailable error returned by the APIs */
    private fun doLogoutForServiceUnavailable() {
        serviceUnavailableNavigation.postValue(Event(Unit))
    }

    /** Signals navigation for a certificate error returned by the APIs */
    private fun doLogoutForCertificateError() {
        certificateErrorNavigation.postValue(Event(Unit))
    }

}
