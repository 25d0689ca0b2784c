package com.renrafen.vending.ui.transaction_history.detail.purchase_detail

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import androidx.lifecycle.MutableLiveData
import com.renrafen.vending.manager.TutorialManager
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.repository.ReceiptRepository
import com.renrafen.vending.repository.TransactionHistoryRepository
import com.renrafen.vending.ui.transaction_history.detail.fridge_detail.FridgeTransactionDetailViewModel
import com.renrafen.vending.ui.utils.Event
import dagger.hilt.android.lifecycle.HiltViewModel
import io.realm.Realm
import javax.inject.Inject

/**
 * A purchase's detail: where a discounted purchase leads (the promo page, or the request to allow
 * promotional messages where the user turned them off for the wallet) and the break booking
 * (TAKE5), with its tutorial the first time; the products and the search for a machine are those
 * of the fridge detail.
 */
@HiltViewModel
class PurchaseTransactionDetailViewModel @Inject constructor(
    bluetoothAdapter: BluetoothAdapter?,
    repository: TransactionHistoryRepository,
    receiptRepository: ReceiptRepository
) : FridgeTransactionDetailViewModel(bluetoothAdapter, repository, receiptRepository) {

    val openPromo by lazy { MutableLiveData<Event<Unit>>() }
    val openAuthDialog by lazy { MutableLiveData<Event<Unit>>() }
    val launchSlideTutorialActivity by lazy { MutableLiveData<Event<Unit>>() }
    val launchTake5 by lazy { MutableLiveData<Event<Unit>>() }

    /** Whether the current wallet offers the break booking (its TAKE5 service). */
    fun checkTakeFive(): Boolean = Realm.getDefaultInstance().use { realm ->
        UserWalletDAO.getCurrentWallet(realm)?.getWalletServicesList()?.any { it.getType() == "TAKE5" } ?: false
    }

    fun handleDiscountAndPromo() {
        val promoAllowed = Realm.getDefaultInstance().use {
            PrivacyAndTermsDAO.getPrivacyAndTermsByBrand(UserWalletDAO.getCurrentWalletBrand(), it)?.promotionalCommunication
        }
        if (promoAllowed == false) openAuthDialog.postValue(Event(Unit)) else openPromo.postValue(Event(Unit))
    }

    fun showTake5OrItsTutorial(activity: Activity) {
        val userId = UserDAO.getUserId() ?: return
        if (TutorialManager.shouldShowTutorial(userId, "TAKE5")) {
            TutorialManager.setTutorialShown(userId, "TAKE5")
            launchSlideTutorialActivity.postValue(Event(Unit))
        } else {
            launchTake5.postValue(Event(Unit))
        }
    }
}
