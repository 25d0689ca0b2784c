package com.renrafen.vending.ui.automatic_reports

import android.os.Build
import com.renrafen.vending.manager.NfcManager
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.repository.BaseRepository
import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.RequestHelper
import com.renrafen.vending.util.network.models.FridgeSoldProducts
import com.renrafen.vending.util.network.models.TicketClusteredRequest
import javax.inject.Inject

/**
 * The support tickets of the report screens, each sent through its helper of this package: the
 * request carries the app's and the device's data, the user, the current wallet, the ticket's type
 * and subtype (contentCode) and what the user wrote.
 */
class AutomaticReportsRepository @Inject constructor(
    private val requestHelper: RequestHelper,
    private val nfcManager: NfcManager
) : BaseRepository() {

    private fun request(
        type: String,
        contentCode: String?,
        details: String?,
        requestedCredit: Double? = null,
        isoDate: String? = null,
        hasNfc: Boolean = nfcManager.nfcStatus != 0,
        forceSend: Boolean = false,
        bleAddress: String? = null,
        sessionToken: Long? = null,
        products: List<FridgeSoldProducts>? = null
    ) = TicketClusteredRequest(
        requestHelper.composeAppVersionParam(), requestHelper.composeAppKeyParam(), requestHelper.composeAppCrcParam(),
        requestHelper.composeLanguageParam(), requestHelper.composeDeviceIdParam(), requestHelper.composeBrandParam(),
        requestHelper.composeClientTimestampParam(), UserDAO.getUserId(), UserWalletDAO.getCurrentWalletBrand(), type,
        contentCode, details, requestedCredit, isoDate, forceSend, Build.BRAND, Build.MODEL, hasNfc.toString(),
        Build.VERSION.RELEASE, bleAddress, null, emptyList(), null, emptyList(), sessionToken, products
    )

    /** The credit a machine took wrongly: the amount, when it happened, the notes and the machine picked by the scan. */
    suspend fun openVmCreditProblemTicket(amount: Double, issueTime: String, notes: String, hasNfc: Boolean, forceSend: Boolean, bleAddress: String) =
        safeApiCall { openVmCreditProblemTicket(request("CREDIT", "CREDIT_VM", notes, amount, issueTime, hasNfc, forceSend, bleAddress)) }

    /** A machine that doesn't dispense (FAULT_VM_ND) or is off (FAULT_VM_OFF). */
    suspend fun openVmFaultTicket(faultType: String, notes: String) =
        safeApiCall { openVmFaultTicket(request("FAULT", faultType, notes)) }

    /** An online recharge that was paid and not credited. */
    suspend fun checkOnlineRechargeReport(notes: String) =
        safeApiCall { checkOnlineRechargeReport(request("CREDIT", "ONLINE_RECHARGE", notes)) }

    suspend fun openTicketClusteredForGiftCard(notes: String) =
        safeApiCall { openTicketClusteredForGiftCard(request("GIFT_CARD", "GIFT_CARD", notes)) }

    suspend fun openTicketClusteredForPagoPa(notes: String) =
        safeApiCall { openTicketClusteredForPagoPa(request("PAGOPA", "PAGOPA_PURCHASE", notes)) }

    /** An OCS package bought (OCS_PURCHASE), or an OCS product not supplied (OCS_PRODUCT_SUPPLY). */
    suspend fun openTicketClusteredForOcs(purchase: Boolean, notes: String) = safeApiCall {
        if (purchase) openTicketClusteredForOcsPkgPurchase(request("OCS", "OCS_PURCHASE", notes))
        else openTicketClusteredForOcsProductDispensing(request("OCS", "OCS_PRODUCT_SUPPLY", notes))
    }

    /** The fridge products of a session that were charged wrongly, with the user's note. */
    suspend fun openFridgeIncorrectChargeTicket(notes: String, products: List<FridgeSoldProducts>) = safeApiCall {
        HttpClientSelector.smartVendingApi.openTicket(
            request("FRIDGE", "FRIDGE_INCORRECT_CHARGE", notes, products.sumOf { it.productPrice?.toDouble() ?: 0.0 },
                bleAddress = products.firstOrNull()?.bleAddress, sessionToken = products.firstOrNull()?.sessionToken, products = products)
        )
    }
}
