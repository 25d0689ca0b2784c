/*
 * Backs the credit transaction detail screen with LiveData signals that the view observes: go
 * back, open the micro-credit activity, show an insufficient-credit error, or show a
 * micro-credit-disabled dialog. handleMicroCredit first checks the user's micro-credit flag. If
 * the flag allows it, the method runs a recovery call through RecoveryTransactionManager. Both of
 * that call's success callbacks then check the logged user's wallet brand, balance and terms
 * acceptance, in that order. Every signal is sent with postValue, so any of them can be triggered
 * from a background thread.
 */
package com.renrafen.vending.ui.transaction_history.detail.credit_gift_donation_detail

import android.app.Activity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import com.renrafen.vending.R
import com.renrafen.vending.manager.multiwallet.MultiWalletManager
import com.renrafen.vending.manager.transactions.RecoveryTransactionManager
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.ui.base.BaseViewModel
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.utils.Event
import io.realm.Realm
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class CreditTransactionDetailViewModel @Inject constructor(

) : BaseViewModel() {

    /**
     * Created directly, not injected, so each ViewModel instance has its own manager.
     */
    private val recoveryTransactionManager = RecoveryTransactionManager()

    /**
     * Each emission wraps Unit in a new Event instance. The lazy delegate creates the LiveData on
     * first access.
     */
    val backNavigation: MutableLiveData<Event<Unit>> by lazy {
        MutableLiveData()
    }

    val openMicroCreditActivity: MutableLiveData<Event<Unit>> by lazy {
        MutableLiveData()
    }

    /**
     * Carries the micro-credit step amount, the wallet currency code and the decimal places, which
     * is enough for the view to format the minimum required amount.
     */
    val errorDialog: MutableLiveData<Triple<Double, String, Int>> by lazy {
        MutableLiveData()
    }

    val openMicroCreditErrorDialog: MutableLiveData<Event<Unit>> by lazy {
        MutableLiveData()
    }

    /**
     * postValue delivers on the main thread, so this can be called from any thread.
     */
    fun backPressed() {
        backNavigation.postValue(Event(Unit))
    }

    fun handleMicroCredit(activity: Activity, fragmentManager: FragmentManager) {
        val hasMicroCreditFunctionality = UserDAO.hasMicroCreditFunctionality()
        // The flag is compared as a string. Only the exact value "N" takes this early path; any
        // other value, null included, goes on to the recovery call.
        if (hasMicroCreditFunctionality == "N") {
            // If a fragment with this tag is already showing, nothing is posted, so the dialog is
            // not stacked twice.
            val fragment = fragmentManager.findFragmentByTag("ENABLE_SEND_MICRO_CREDIT_DIALOG")
            if (fragment == null)
                openMicroCreditErrorDialog.postValue(Event(Unit))
            // Returns without starting a recovery call.
            return
        }

        // The wallet checks run only after the recovery call reports back through one of the
        // callbacks below.
        recoveryTransactionManager.makeRecoveryCall(false, activity,
            object : RecoveryTransactionManager.RecoveryTransactionCallback {
                override fun onRecoverySuccess(activity: Activity) {
                    // A null or blank brand for the logged user means there is no wallet to send
                    // from, so the no-wallet alert branch is taken.
                    val walletBrand = MultiWalletManager.getCurrentWalletBrandByUserId(UserDAO.getLoggedUserId())
                    if (!walletBrand.isNullOrBlank()) {
                        // use closes the Realm instance when the block ends, even if the block
                        // throws.
                        Realm.getDefaultInstance().use { realm ->
                            realm.apply {
                                val currentWallet = UserWalletDAO.getCurrentWallet(this)
                                // For example, a credit of 0.50 against a step of 1.0 posts
                                // errorDialog with (1.0, currency code, decimal places) and does
                                // not open the activity.
                                if (currentWallet.walletCredit.toDouble() < currentWallet.walletMicroCreditStep) {
                                    errorDialog.postValue(Triple(currentWallet.walletMicroCreditStep, currentWallet.walletCurrencyCode, currentWallet.walletDecimalPlaces))
                                } else {
                                    // Any exception from the terms lookup is swallowed, so neither
                                    // the activity nor an error is shown.
                                    try {
                                        val termsEntity = PrivacyAndTermsDAO.getPrivacyAndTermsByBrand(walletBrand, realm)
                                        // The activity opens only when there is no terms record,
                                        // the terms are accepted, or the record's brand equals
                                        // "99". A record whose terms are not accepted posts
                                        // nothing.
                                        if (termsEntity == null || termsEntity.legalContentAccepted || termsEntity.walletBrand == "99") {
                                            openMicroCreditActivity.postValue(Event(Unit))
                                        }
                                    } catch (e: Exception) {
                                        // Ignored
                                    }
                                }
                            }
                        }
                    }
                    else {
                        val fragment = fragmentManager.findFragmentByTag("NO_WALLET_TO_SEND_GIFT_DIALOG")
                        if (fragment == null)
                            // alertDialog comes from BaseViewModel and carries a full-screen alert
                            // with title, message and cancel text only.
                            alertDialog.postValue(Event(Alert.Fullscreen(
                                R.string.notice_dialog_title,
                                R.string.no_wallet_to_send_gift_message,
                                R.string.generic_cancel,
                                null, null, null)))
                    }
                }

                // This repeats the onRecoverySuccess logic line for line, so any change to the
                // wallet checks has to be made in both callbacks.
                override fun successWithNoNfcOrTransaction(activity: Activity) {
                    val walletBrand = MultiWalletManager.getCurrentWalletBrandByUserId(UserDAO.getLoggedUserId())
                    if (!walletBrand.isNullOrBlank()) {
                        Realm.getDefaultInstance().use { realm ->
                            realm.apply {
                                val currentWallet = UserWalletDAO.getCurrentWallet(this)
                                if (currentWallet.walletCredit.toDouble() < currentWallet.walletMicroCreditStep) {
                                    errorDialog.postValue(Triple(currentWallet.walletMicroCreditStep, currentWallet.walletCurrencyCode, currentWallet.walletDecimalPlaces))
                                } else {
                                    try {
                                        val termsEntity = PrivacyAndTermsDAO.getPrivacyAndTermsByBrand(walletBrand, realm)
                                        if (termsEntity == null || termsEntity.legalContentAccepted || termsEntity.walletBrand == "99") {
                                            openMicroCreditActivity.postValue(Event(Unit))
                                        }
                                    } catch (e: Exception) {
                                        // Ignored
                                    }
                                }
                            }
                        }
                    }
                    else {
                        val fragment = fragmentManager.findFragmentByTag("NO_WALLET_TO_SEND_GIFT_DIALOG")
                        if (fragment == null)
                            alertDialog.postValue(Event(Alert.Fullscreen(
                                R.string.notice_dialog_title,
                                R.string.no_wallet_to_send_gift_message,
                                R.string.generic_cancel,
                                null, null, null)))
                    }
                    return
                }

                // Moving home needs no signal from this ViewModel.
                override fun onMoveToHome() {
                    // Nothing to do
                }

            })
    }

}
