package com.renrafen.vending.ui.fridge_incorrect_charge.ui.products

import androidx.lifecycle.MutableLiveData
import com.renrafen.vending.ui.automatic_reports.AutomaticReportsRepository
import com.renrafen.vending.ui.base.BaseViewModel
import com.renrafen.vending.ui.fridge_incorrect_charge.models.FridgeProductList
import com.renrafen.vending.ui.support_requests_history.SupportHistoryManager
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.util.network.models.FridgeSoldProducts
import com.renrafen.vending.util.network.models.ResultWrapper
import dagger.hilt.android.lifecycle.HiltViewModel
import java.text.DateFormat
import javax.inject.Inject

/**
 * The fridge report's state (productList: the products listed and the user's choices) and its
 * ticket: the checked products with the note, sent through AutomaticReportsRepository.
 */
@HiltViewModel
class FridgeIncorrectChargeProductListViewModel @Inject constructor(
    private val reportsRepository: AutomaticReportsRepository
) : BaseViewModel() {

    val productList = FridgeProductList()
    val successfullySent by lazy { MutableLiveData<Event<Unit>>() }
    val backNavigation by lazy { MutableLiveData<Unit>() }

    /** The device's date and time formats; the products listed carry no date, so nothing reads them yet. */
    fun initialize(dateFormat: DateFormat, timeFormat: DateFormat) {
    }

    fun provideProductList() = productList

    fun inflateProductList(products: Array<FridgeSoldProducts>) {
        productList.fridgeProductList = products
    }

    /** The session of the products listed. */
    fun provideSessionToken() = productList.fridgeProductList?.firstNotNullOfOrNull { it.sessionToken }

    suspend fun sendReport(notes: String) {
        val checked = productList.fridgeProductList.orEmpty().filter { it.isChecked }
        showLoading.postValue(Event(true))
        val result = wrapApiCall { reportsRepository.openFridgeIncorrectChargeTicket(notes, checked) }
        showLoading.postValue(Event(false))
        if (result is ResultWrapper.Success && result.response.isSuccessful) {
            SupportHistoryManager.updateWalletHasTicketHistory()
            successfullySent.postValue(Event(Unit))
        } else if (result is ResultWrapper.Success || result is ResultWrapper.Error) {
            showGenericErrorFullScreen()
        }
    }
}
