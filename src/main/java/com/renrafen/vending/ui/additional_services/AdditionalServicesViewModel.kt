/*
 * Loads the welfare service profiles from the repository through wrapApiCall and publishes them in
 * profiles. The loading spinner is shown before the call and hidden after it, whatever the result.
 * On success the list is posted, with a missing list turned into an empty one; on an error the
 * generic full-screen error opens.
 */
package com.renrafen.vending.ui.additional_services

import androidx.lifecycle.MutableLiveData
import com.renrafen.vending.model.dto.WelfareServiceProfile
import com.renrafen.vending.repository.AdditionalServicesRepository
import com.renrafen.vending.ui.base.BaseViewModel
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.util.network.models.ResultWrapper
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/**
 * The user's welfare services on the current wallet, as the server lists them.
 */
@HiltViewModel
class AdditionalServicesViewModel @Inject constructor(
    private val additionalServicesRepository: AdditionalServicesRepository
) : BaseViewModel() {

    /**
     * Every update uses postValue, so values can be set from any coroutine thread. If several are
     * posted before the main thread runs, observers see only the latest one.
     */
    val profiles: MutableLiveData<List<WelfareServiceProfile>> by lazy { MutableLiveData() }

    suspend fun init() {
        showLoading.postValue(Event(true))
        // This call suspends, so init must be started from a coroutine, as the fragment does with
        // its lifecycleScope.
        val response = wrapApiCall { additionalServicesRepository.getWelfareServiceProfiles() }
        showLoading.postValue(Event(false))
        // The spinner is already hidden at this point, so both the list and the error screen
        // appear without it.
        when (response) {
            is ResultWrapper.Success -> profiles.postValue(response.response.welfareServiceProfiles.orEmpty())
            is ResultWrapper.Error -> showGenericErrorFullScreen()
            // the session and service ends are handled by wrapApiCall
            else -> {}
        }
    }
}
