package com.renrafen.vending.ui.fragment

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.renrafen.vending.model.dto.ServicesListResponse
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.util.network.SmartVendingClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the services of the current wallet, from which SelectReportFragment builds its menu of
 * report types.
 */
class SelectReportViewModel : ViewModel() {

    val fillPage: MutableLiveData<Event<ServicesListResponse>> by lazy { MutableLiveData() }

    /** Posted when the services cannot be had: the menu is closed. */
    val closeNavigation: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }

    suspend fun getServices(context: Context) {
        val response = withContext(Dispatchers.IO) {
            runCatching { SmartVendingClient.getServicesList(context, null).blockingGet() }.getOrNull()
        }
        if (response != null && response.result != "ko") {
            fillPage.postValue(Event(response))
        } else {
            closeNavigation.postValue(Event(Unit))
        }
    }
}
