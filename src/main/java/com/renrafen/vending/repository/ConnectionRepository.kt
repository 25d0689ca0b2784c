package com.renrafen.vending.repository

import com.renrafen.vending.SmartVendingApplication
import com.renrafen.vending.manager.bluetooth.VmModeManager
import com.renrafen.vending.model.dto.PromoPreviewResponse
import com.renrafen.vending.model.singlerow.WalletServicesRow
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.persistence.entity.WalletRealmEntity
import com.renrafen.vending.util.network.RequestHelper
import com.renrafen.vending.util.network.SmartVendingClient
import com.renrafen.vending.util.network.api.SmartVendingApi
import com.renrafen.vending.util.network.models.BaseResponse
import com.renrafen.vending.util.network.models.ResultWrapper
import io.reactivex.Single
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The connection calls of BaseConnectionRepository plus what the home page and the onboarding
 * read: the current wallet's services, its promo preview, the count of new notifications and the
 * skipping of a registration step.
 */
class ConnectionRepository @Inject constructor(
    smartVendingApi: SmartVendingApi,
    requestHelper: RequestHelper,
    vmModeManager: VmModeManager
) : BaseConnectionRepository(smartVendingApi, requestHelper, vmModeManager) {

    /** New notifications of the user; credit notifications are counted apart. */
    data class NewNotificationsNumber(val newNotificationsNumber: Int, val newCreditNotificationsNumber: Int)

    /**
     * One row per service of the wallet that the home page opens. An open fridge reservation
     * order comes first, where the wallet has the reservation service.
     */
    fun getWalletServices(wallet: WalletRealmEntity?): ArrayList<WalletServicesRow> {
        val rows = ArrayList<WalletServicesRow>()
        val types = wallet?.getWalletServicesList()?.mapNotNull { it.getType() } ?: return rows
        if ("FRIDGE_OFFICE_RESERVATION" in types && !wallet.getWalletCurrentFridgeReservationId().isNullOrEmpty()) {
            rows.add(WalletServicesRow("FRIDGE_OFFICE_RESERVATION_ORDER"))
        }
        types.filter { it !in NOT_BANNERS && !it.startsWith("TICKET_") }
            .forEach { rows.add(WalletServicesRow(it)) }
        return rows
    }

    suspend fun getPromoInformation(): ResultWrapper<PromoPreviewResponse> = call {
        SmartVendingClient.getPromoPreview(SmartVendingApplication.appContext, UserWalletDAO.getCurrentWalletBrand() ?: "")
    }

    suspend fun getNewNotificationNumber(): ResultWrapper<NewNotificationsNumber> = call {
        SmartVendingClient.refreshNotifications(SmartVendingApplication.appContext).map { response ->
            val fresh = response.notifications ?: emptyList()
            val credit = fresh.count { it.creditAmount != null }
            NewNotificationsNumber(fresh.size - credit, credit)
        }
    }

    suspend fun skipRegistrationStep(step: String): ResultWrapper<BaseResponse> = call {
        SmartVendingClient.skipRegistrationStep(SmartVendingApplication.appContext, UserDAO.getUserId(), step)
    }

    /** Runs the request off the main thread and wraps its outcome as safeApiCall does. */
    private suspend fun <T : Any> call(request: () -> Single<T>): ResultWrapper<T> =
        withContext(Dispatchers.IO) { safeApiCall { request().blockingGet() } }

    private companion object {
        /** Wallet services that are settings of the wallet, not screens of the home page. */
        val NOT_BANNERS = setOf("SATISPAY", "REDIRECT_BRAND")
    }
}
