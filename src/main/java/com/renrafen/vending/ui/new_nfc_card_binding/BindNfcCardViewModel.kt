package com.renrafen.vending.ui.new_nfc_card_binding

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.NfcA
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.renrafen.vending.model.CardNfcInfo
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.util.network.SmartVendingClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Binds an NFC card to the current wallet: the host reads the card from a tag intent, then has it
 * bound on the server. The outcome is posted to cardBound.
 */
class BindNfcCardViewModel : ViewModel() {

    private val disposables = CompositeDisposable()

    /** True when the server bound the card. */
    val cardBound: MutableLiveData<Event<Boolean>> by lazy { MutableLiveData() }

    /**
     * The card that the intent's NFC-A tag carries (UID in hex, SAK, ATQA), mapped to true, the
     * card being read. Null when the intent carries no NFC-A tag.
     */
    fun manageNfcIntent(intent: Intent, context: Context): Map<CardNfcInfo, Boolean>? {
        val tag: Tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG) ?: return null
        val nfcA = NfcA.get(tag) ?: return null
        val atqa = nfcA.atqa.let { ((it[1].toLong() and 0xFF) shl 8) or (it[0].toLong() and 0xFF) }
        val uid = tag.id.joinToString("") { "%02X".format(it) }
        return mapOf(CardNfcInfo(uid, nfcA.sak.toLong(), atqa) to true)
    }

    fun bindNfcCard(card: CardNfcInfo, activity: Activity) {
        disposables.add(
            SmartVendingClient.bindCardNfc(activity, UserWalletDAO.getCurrentWalletBrand(), card.atqa ?: 0, card.sak ?: 0, card.uid ?: "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ cardBound.postValue(Event(it.result == "ok")) }, { cardBound.postValue(Event(false)) })
        )
    }

    override fun onCleared() {
        disposables.clear()
    }
}
