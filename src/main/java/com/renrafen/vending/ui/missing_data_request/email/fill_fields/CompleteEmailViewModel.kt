package com.renrafen.vending.ui.missing_data_request.email.fill_fields

import android.app.Activity
import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.ui.base.BaseViewModel
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.util.NetworkConnectionMonitor
import com.renrafen.vending.util.network.SmartVendingClient

import dagger.hilt.android.lifecycle.HiltViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

/**
 * The e-mail step of the complete-profile flow: what the server already knows of the profile, and
 * the names (with the e-mail still to confirm, when the server has none) sent to it.
 */
@HiltViewModel
class CompleteEmailViewModel @Inject constructor() : BaseViewModel() {

    private val disposables = CompositeDisposable()

    /** Name, surname and e-mail from the server, each null when it has none. */
    val profileFields: MutableLiveData<Event<Triple<String?, String?, String?>>> by lazy { MutableLiveData() }
    val navigateToMainPage: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }
    val navigateToCourtesy: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }
    val setEmailError: MutableLiveData<String?> by lazy { MutableLiveData() }

    fun fillProfileFields(context: Context) {
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            noConnection.postValue({ fillProfileFields(context) } to { })
            return
        }
        disposables.add(SmartVendingClient.getProfileData(context, UserDAO.getUserId())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doOnSubscribe { showLoading.postValue(Event(true)) }
            .doFinally { showLoading.postValue(Event(false)) }
            .subscribe({
                profileFields.postValue(Event(Triple(it.userFirstName, it.userSurname, it.userEmail)))
            }, {
                it.printStackTrace()
                showGenericErrorFullScreen {}
            }))
    }

    /** The server has the e-mail already: only the names are stored, and the flow ends. */
    fun setUserInfo(context: Context, name: String, surname: String) {
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            noConnection.postValue({ setUserInfo(context, name, surname) } to { })
            return
        }
        disposables.add(SmartVendingClient.setUserInfo(context, UserDAO.getUserId(), name.trim(), surname.trim())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doOnSubscribe { showLoading.postValue(Event(true)) }
            .doFinally { showLoading.postValue(Event(false)) }
            .subscribe({ navigateToMainPage.postValue(Event(Unit)) }, {
                it.printStackTrace()
                showGenericErrorFullScreen {}
            }))
    }

    /** The e-mail is sent with the names to be confirmed; a refusal shows its message on the e-mail. */
    fun setEmailToConfirm(activity: Activity, context: Context, email: String, name: String, surname: String) {
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            noConnection.postValue({ setEmailToConfirm(activity, context, email, name, surname) } to { })
            return
        }
        disposables.add(SmartVendingClient.setEmailToConfirm(context, UserDAO.getUserId(), email, name.trim(), surname.trim(), null)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doOnSubscribe { showLoading.postValue(Event(true)) }
            .doFinally { showLoading.postValue(Event(false)) }
            .subscribe({
                if (it.result == "ok") navigateToCourtesy.postValue(Event(Unit))
                else setEmailError.postValue(it.message)
            }, {
                it.printStackTrace()
                showGenericErrorFullScreen {}
            }))
    }

    override fun onCleared() {
        disposables.clear()
        super.onCleared()
    }
}
