/*
 * Wraps the vending backend's connection lifecycle for one vending machine: starting a session
 * over BLE or QR code, checking it, making the vend connection, pre-authorising or cancelling a
 * payment method, ending the session, and recovering transactions that were never sent. Each
 * network method reads the user id and the current wallet from the local store, builds a request
 * with the shared RequestHelper fields, and runs it through safeApiCall, so callers get a
 * ResultWrapper instead of an exception. Mode calculation is handed to VmModeManager, and wallet
 * and scanned-machine data are kept in Realm. The last connection protocol and the QR-code flag
 * live in the companion object, so every instance and subclass shares them.
 */
package com.renrafen.vending.repository

import android.app.Activity
import android.widget.Toast
import com.renrafen.vending.R
import com.renrafen.vending.manager.bluetooth.VmModeManager
import com.renrafen.vending.manager.multiwallet.MultiWalletManager
import com.renrafen.vending.manager.network.http.HttpManager
import com.renrafen.vending.manager.thread.SyncCreditWithServerNew
import com.renrafen.vending.manager.transactions.RecoveryManager
import com.renrafen.vending.model.CreditCardMode
import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.model.VmMode
import com.renrafen.vending.model.VmWayToUse
import com.renrafen.vending.model.WalletMode
import com.renrafen.vending.model.dto.CheckVmResponse
import com.renrafen.vending.model.dto.UserWallet
import com.renrafen.vending.model.dto.UserWalletResponse
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.persistence.entity.VmScannedRealmEntity
import com.renrafen.vending.persistence.realm.RealmManager
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.NetworkConnectionMonitor
import com.renrafen.vending.util.logger.EventsLog
import com.renrafen.vending.util.logger.LoggableEvents
import com.renrafen.vending.util.logger.logdatamodel.RecoveryErrorData
import com.renrafen.vending.util.logger.logdatamodel.RecoverySuccessData
import com.renrafen.vending.util.logger.logdatamodel.StartConnectionInitData
import com.renrafen.vending.util.logger.logdatamodel.SwitchWalletType
import com.renrafen.vending.util.network.RequestHelper
import com.renrafen.vending.util.network.api.SmartVendingApi
import com.renrafen.vending.util.network.models.AddPaymentMethodFinalizeRequest
import com.renrafen.vending.util.network.models.BaseResponse
import com.renrafen.vending.util.network.models.CheckConnectionRequest
import com.renrafen.vending.util.network.models.CheckConnectionResponse
import com.renrafen.vending.util.network.models.ConnectionPreAuthRequest
import com.renrafen.vending.util.network.models.ConnectionPreAuthResponse
import com.renrafen.vending.util.network.models.EndConnectionRequest
import com.renrafen.vending.util.network.models.EndConnectionResponse
import com.renrafen.vending.util.network.models.MakeConnectionRequest
import com.renrafen.vending.util.network.models.MakeConnectionResponse
import com.renrafen.vending.util.network.models.ProductWithNoTagRequest
import com.renrafen.vending.util.network.models.PurchaseListResponse
import com.renrafen.vending.util.network.models.RecoveryTransactionRequest
import com.renrafen.vending.util.network.models.ResultWrapper
import com.renrafen.vending.util.network.models.StartConnectionRequest
import com.renrafen.vending.util.network.models.StartConnectionResponse
import io.realm.Realm
import java.math.BigDecimal
import retrofit2.HttpException

/**
 * Subclasses share one copy of the protocol and QR-code state, because both are companion fields
 * rather than instance fields. API calls go through HttpClientSelector.smartVendingApi, not the
 * smartVendingApi constructor argument.
 */
abstract class BaseConnectionRepository(
    smartVendingApi: SmartVendingApi,
    protected val requestHelper: RequestHelper,
    protected val vmModeManager: VmModeManager
) : BaseRepository() {

    /**
     * Returns whatever startConnection or startConnectionForQrCode stored last, from any instance.
     * It is an empty string until one of them has run.
     */
    val connectionProtocol: String
        get() = CONNECTION_PROTOCOL

    /**
     * Nullable: the setter accepts null, so callers must handle three states and not just true or
     * false.
     */
    fun getIsQrCodeConnectionSupported(): Boolean? {
        return IS_QR_CODE_CONNECTION_SUPPORTED
    }

    /**
     * Calling it with no argument resets the shared flag to false rather than leaving it
     * unchanged.
     */
    fun setIsQrCodeConnectionSupported(isQrCodeConnectionSupported: Boolean? = false) {
        IS_QR_CODE_CONNECTION_SUPPORTED = isQrCodeConnectionSupported
    }

    /**
     * Works without a server session: the start response may be null, and VmModeManager then works
     * out the offline modes from the machine alone.
     */
    fun getOfflineModes(
        vm: VendingMachine,
        response: StartConnectionResponse?
    ): List<VmMode> {
        return vmModeManager.calculateOfflineVmModes(
            vm,
            response
        )
    }

    /**
     * Both negative-credit helpers pass a possibly null start response straight to VmModeManager
     * and return a single mode, not a list.
     */
    fun getNegCredit(response: StartConnectionResponse?): VmMode {
        return vmModeManager.getVendModeNegCredit(response)
    }

    fun getNegCreditNDisp(response: StartConnectionResponse?): VmMode {
        return vmModeManager.getVendModeNegCreditNdisp(response)
    }

    /**
     * Unlike the offline variant, this needs a non-null start response.
     */
    fun parseOnlineModes(response: StartConnectionResponse): List<VmMode> {
        return vmModeManager.getOnlineModes(response)
    }

    /**
     * Builds modes from the active-session part of a start response, for the given machine.
     */
    fun parseActiveSessionData(
        response: StartConnectionResponse,
        vm: VendingMachine,
    ): List<VmMode> {
        return vmModeManager.getActiveSessionData(response, vm)
    }

    /**
     * Returns nothing, so any result reaches the caller through the mutable list it passed in. The
     * two flags are forwarded unchanged to decide custom prices and free-vend priority.
     */
    fun cleanVmModes(
        vmModeList: MutableList<VmMode>,
        vm: VendingMachine,
        walletCustomPrices: Boolean,
        freeVendPriority: Boolean
    ) {
        vmModeManager.checkDuplicateAndAddWallet(
            vmModeList,
            vm,
            walletCustomPrices,
            freeVendPriority
        )
    }

    /**
     * Takes the address and session token from the machine and cleans the address first. A scanned
     * wallet brand, when given, replaces the stored current brand.
     */
    suspend fun getPurchaseList(
        vm: VendingMachine,
        paymentMethodType: String?,
        scannedWalletBrand: String? = null
    ): ResultWrapper<PurchaseListResponse> {
        return safeApiCall {
            HttpClientSelector.smartVendingApi!!.getPurchaseList(
                requestHelper.composeBaseQueryParam(),
                UserDAO.getUserId(),
                scannedWalletBrand ?: UserWalletDAO.getCurrentWalletBrand(),
                FormatUtil.cleanMacAddress(vm.bleAddress),
                vm.sessionToken,
                paymentMethodType
            )
        }
    }

    /**
     * Unlike the overload above, it sends bleAddress without cleaning it and always uses the
     * stored current wallet brand. Callers must pass an address that is already in the format the
     * server expects.
     */
    suspend fun getPurchaseList(
        bleAddress: String,
        sessionToken: Long,
        paymentMethodType: String?
    ): ResultWrapper<PurchaseListResponse> {
        return safeApiCall {
            HttpClientSelector.smartVendingApi!!.getPurchaseList(
                requestHelper.composeBaseQueryParam(),
                UserDAO.getUserId(),
                UserWalletDAO.getCurrentWalletBrand(),
                bleAddress,
                sessionToken,
                paymentMethodType
            )
        }
    }

    /**
     * Opens a default Realm only for this update and closes it when the block exits. The update is
     * stamped with the current wall-clock time in milliseconds.
     */
    suspend fun updateLocalWalletCredit(newCredit: BigDecimal?) {
        Realm.getDefaultInstance().use { realm ->
            RealmManager.suspendUpdateLocalCredit(
                newCredit,
                System.currentTimeMillis(),
                realm
            )
        }
    }

    /**
     * All three lookup keys may be null, and they are passed to the server as given. A null prefix
     * is the default.
     */
    suspend fun getWallet(
        walletBrand: String?,
        bleName: String?,
        bleNamePrefix: String? = null
    ): ResultWrapper<UserWalletResponse> {
        return safeApiCall {
            HttpClientSelector.smartVendingApi!!.getWallet(
                requestHelper.composeBaseQueryParam(),
                UserDAO.getUserId(),
                walletBrand,
                bleName,
                bleNamePrefix
            )
        }
    }

    /**
     * Only the BLE address is cleaned. The wallet brand is sent exactly as passed.
     */
    suspend fun checkVm(
        walletBrand: String?,
        bleAddress: String?
    ): ResultWrapper<CheckVmResponse> {
        return safeApiCall {
            HttpClientSelector.smartVendingApi!!.checkVm(
                requestHelper.composeBaseQueryParam(),
                UserDAO.getUserId(),
                walletBrand,
                FormatUtil.cleanMacAddress(bleAddress)
            )
        }
    }

    /**
     * Copies the server wallet field by field into a fresh UserWallet. Most values go across
     * unchanged, nulls included. Only the fields below that use a fallback get a value when the
     * server leaves them out.
     */
    fun parseWallet(response: UserWalletResponse): UserWallet {
        val userWallet = UserWallet()
        userWallet.setWalletBrand(response.walletBrand)
        userWallet.setWalletLocalNamePrefix(response.walletLocalNamePrefix)
        userWallet.setWalletCredit(response.walletCredit)
        userWallet.setWalletFreeVend(response.walletFreeVend)
        userWallet.setWalletFreeVendCold(response.walletFreeVendCold)
        userWallet.setWalletFreeVendSnack(response.walletFreeVendSnack)
        userWallet.setWalletFreeVendMixed(response.walletFreeVendMixed)
        userWallet.setWalletFreeVendNonFood(response.walletFreeVendNonFood)
        userWallet.setWalletFreeRecycle(response.walletFreeRecycle)
        userWallet.setWalletName(response.walletName)
        userWallet.setWalletCountryCode(response.walletCountryCode)
        userWallet.setWalletCurrencyCode(response.walletCurrencyCode)
        userWallet.setWalletDecimalPlaces(response.walletDecimalPlaces)
        userWallet.setWalletOnlineRechargeStep(response.walletOnlineRechargeStep)
        userWallet.setWalletDefaultOnlineRechargeStep(response.walletDefaultOnlineRechargeStep)
        userWallet.setWalletOnlineRechargeMaxStepNum(response.walletOnlineRechargeMaxStepNum)
        userWallet.setWalletMicroCreditStep(response.walletMicroCreditStep)
        userWallet.setWalletOnlineRechargeService(response.walletOnlineRechargeService)
        userWallet.setWalletRechargeServiceWorksWithNotification(response.walletRechargeServiceWorksWithNotification)
        // A missing one-click flag counts as unsupported.
        userWallet.setWalletOnlineRechargeServiceSupportOneClick(
            response.walletOnlineRechargeServiceSupportOneClick ?: false
        )
        userWallet.setWalletHasCardNfc(response.walletHasCardNfc)
        userWallet.setWalletServices(response.walletServices)
        userWallet.setWalletPrivacy(response.walletPrivacy)
        userWallet.setWalletMaxVmCredit(response.walletMaxVmCredit)
        userWallet.setWalletMaxVmCreditPagoPa(response.walletMaxVmCreditPagoPa)
        userWallet.setWalletPrivacyConsentThreshold(response.walletPrivacyConsentThreshold)
        userWallet.setWalletHasCallFriendSession(response.walletHasCallFriendSession)
        userWallet.setWalletMainOfficeCod(response.walletMainOfficeCod)
        userWallet.setWalletBrandLogoUrl(response.walletBrandLogoUrl)
        userWallet.setWalletFridgeReservationMode(response.walletFridgeReservationMode)
        userWallet.setWalletCurrentFridgeReservationId(response.walletCurrentFridgeReservationId)
        userWallet.setWalletPromoCounter(response.walletPromoCounter)
        userWallet.setWalletTicketAutomationEnabled(response.walletTicketAutomationEnabled)
        userWallet.setWalletTicketAutomationRequestTimeout(response.walletTicketAutomationRequestTimeout)
        userWallet.setWalletTicketAutomationNetworkIssueThreshold(response.walletTicketAutomationNetworkIssueThreshold)
        // A missing ticket-history flag and a missing real-time-refund flag both count as false.
        userWallet.setWalletHasTicketHistory(response.walletHasTicketHistory ?: false)
        userWallet.setWalletOnlineRechargeServiceSupportTicketRealTimeRefund(
            response.walletOnlineRechargeServiceSupportTicketRealTimeRefund ?: false
        )
        userWallet.setWalletServicesList(response.walletServicesList)
        // A missing maximum amount is stored as -1, so the stored value is never null.
        userWallet.setWalletMaxAmount(response.walletMaxAmount ?: BigDecimal(-1))
        userWallet.setWalletPrefixesRegex(response.walletPrefixesRegex)
        return userWallet
    }

    /**
     * Picks the payment type and the pairing action from the mode. Wallet: "WALLET" and
     * "PRE_AUTH_CONFIRM", no card. Credit card with a saved card: the card's type,
     * "PRE_AUTH_CONFIRM" and its card id. Credit card with no card: its type and "ADD_CARD". Null
     * or any other mode: both stay empty strings.
     */
    suspend fun makeConnectionPreAuth(
        vendingMachine: VendingMachine,
        vmMode: VmMode?
    ): ResultWrapper<ConnectionPreAuthResponse> {
        val useWallet = vmMode is WalletMode
        var paymentMethodType = ""
        var cardId: String? = null
        if (!useWallet) {
            if (vmMode is CreditCardMode) {
                paymentMethodType = vmMode.getType()
            }
        } else {
            paymentMethodType = "WALLET"
        }
        // Only a credit-card mode with a saved card fills cardId, so a wallet or ADD_CARD request
        // always carries a null card id.
        var pairingAction = ""
        if (!useWallet) {
            if (vmMode is CreditCardMode) {
                if (vmMode.getCreditCard() != null) {
                    pairingAction = "PRE_AUTH_CONFIRM"
                    cardId = vmMode.getCreditCard().getCardId()
                } else {
                    pairingAction = "ADD_CARD"
                }
            }
        } else {
            pairingAction = "PRE_AUTH_CONFIRM"
        }
        // Uses the stored current wallet brand, the machine's session token and its cleaned BLE
        // address. The argument order must match the ConnectionPreAuthRequest constructor.
        val request = ConnectionPreAuthRequest(
            requestHelper.composeAppVersionParam(),
            requestHelper.composeAppKeyParam(),
            requestHelper.composeAppCrcParam(),
            requestHelper.composeLanguageParam(),
            requestHelper.composeDeviceIdParam(),
            requestHelper.composeBrandParam(),
            requestHelper.composeClientTimestampParam(),
            UserDAO.getUserId(),
            UserWalletDAO.getCurrentWalletBrand(),
            vendingMachine.sessionToken,
            FormatUtil.cleanMacAddress(vendingMachine.bleAddress),
            paymentMethodType,
            pairingAction,
            cardId
        )
        return safeApiCall {
            HttpClientSelector.smartVendingApi!!.makeConnectionPreAuth(request)
        }
    }

    /**
     * Sends the same type mapping as makeConnectionPreAuth, but the action is always
     * "PRE_AUTH_CANCEL". A null or unknown mode sends an empty payment type.
     */
    suspend fun cancelPreAuth(
        vendingMachine: VendingMachine,
        vmMode: VmMode?
    ): ResultWrapper<ConnectionPreAuthResponse> {
        var paymentMethodType = ""
        if (vmMode is WalletMode) {
            paymentMethodType = "WALLET"
        } else if (vmMode is CreditCardMode) {
            paymentMethodType = vmMode.getType()
        }
        var cardId: String? = null
        // The card id is sent only when a credit-card mode holds a card. Otherwise it stays null.
        if (vmMode is CreditCardMode && vmMode.getCreditCard() != null) {
            cardId = vmMode.getCreditCard().getCardId()
        }
        val request = ConnectionPreAuthRequest(
            requestHelper.composeAppVersionParam(),
            requestHelper.composeAppKeyParam(),
            requestHelper.composeAppCrcParam(),
            requestHelper.composeLanguageParam(),
            requestHelper.composeDeviceIdParam(),
            requestHelper.composeBrandParam(),
            requestHelper.composeClientTimestampParam(),
            UserDAO.getUserId(),
            UserWalletDAO.getCurrentWalletBrand(),
            vendingMachine.sessionToken,
            FormatUtil.cleanMacAddress(vendingMachine.bleAddress),
            paymentMethodType,
            "PRE_AUTH_CANCEL",
            cardId
        )
        return safeApiCall {
            HttpClientSelector.smartVendingApi!!.cancelPreAuth(request)
        }
    }

    /**
     * Delegates to VmModeManager to list the ways the chosen mode can be used on this machine.
     */
    fun getWaysToUse(vm: VendingMachine, mode: VmMode): List<VmWayToUse> {
        return vmModeManager.getWayToUseFromMode(vm, mode)
    }

    /**
     * A scanned wallet brand, when given, is used in place of the stored current brand. With
     * neither, an empty string is sent. The stored wallet credit goes with the request and may be
     * null.
     */
    suspend fun endConnection(
        vendingMachine: VendingMachine,
        scannedWalletBrand: String? = null
    ): ResultWrapper<EndConnectionResponse> {
        // The Realm stays open through the retries and closes when use exits, including on the
        // early return.
        Realm.getDefaultInstance().use { realm ->
            val currentWallet = UserWalletDAO.getCurrentWallet(realm)
            val savedCurrentWalletBrand = currentWallet?.getWalletBrand() ?: ""
            val userWalletCredit = currentWallet?.getWalletCredit()
            val request = EndConnectionRequest(
                requestHelper.composeAppVersionParam(),
                requestHelper.composeAppKeyParam(),
                requestHelper.composeAppCrcParam(),
                requestHelper.composeLanguageParam(),
                requestHelper.composeDeviceIdParam(),
                requestHelper.composeBrandParam(),
                requestHelper.composeClientTimestampParam(),
                scannedWalletBrand ?: savedCurrentWalletBrand,
                UserDAO.getUserId(),
                userWalletCredit,
                FormatUtil.cleanMacAddress(vendingMachine.bleAddress),
                vendingMachine.sessionToken
            )
            // The request is built once and reused, so every retry sends the same client
            // timestamp. At most three attempts are requested, with a 5000 ms delay between them.
            return retryWithDelay(
                END_CONNECTION_MAX_ATTEMPTS, END_CONNECTION_DELAY_BETWEEN_ATTEMPTS
            ) {
                safeApiCall {
                    HttpClientSelector.smartVendingApi!!.endConnection(request)
                }
            }
        }
    }

    /**
     * Writes the start-connection balances into the local wallet whose brand is derived from the
     * BLE device name, inside a single Realm transaction. If no local wallet has that brand,
     * nothing changes.
     */
    fun alignWalletCreditAndFreeVend(
        response: StartConnectionResponse,
        bleName: String
    ) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction(
                Realm.Transaction { realm ->
                    val wallet = UserWalletDAO.getWalletByBrand(
                        MultiWalletManager.getWalletBrandByDeviceName(bleName),
                        realm
                    )
                    if (wallet != null) {
                        // Credit is overwritten only when the server sent one. The free-vend
                        // counters below are always overwritten, even with null.
                        if (response.walletCredit != null) {
                            wallet.setWalletCredit(response.walletCredit)
                        }
                        // The server's warm free-vend count is stored in the generic free-vend
                        // field.
                        wallet.setWalletFreeVend(response.walletFreeVendWarm)
                        wallet.setWalletFreeVendCold(response.walletFreeVendCold)
                        wallet.setWalletFreeVendMixed(response.walletFreeVendMixed)
                        wallet.setWalletFreeVendNonFood(response.walletFreeVendNonFood)
                        wallet.setWalletFreeVendSnack(response.walletFreeVendSnack)
                        wallet.setWalletFreeRecycle(response.walletFreeRecycle)
                    }
                })
        }
    }

    /**
     * Uses the logged user id, not getUserId like the request builders, when it records which
     * wallet is current.
     */
    fun switchCurrentWallet(newWalletBrand: String, switchType: SwitchWalletType) {
        MultiWalletManager.saveCurrentWalletWithUserId(
            newWalletBrand,
            UserDAO.getLoggedUserId(),
            switchType
        )
    }

    /**
     * Always answers from the local scanned-machine store. The server is queried only to refresh
     * that store first. Offline or on any non-success result, the cached entries for the cleaned
     * addresses are returned unchanged.
     */
    suspend fun retrieveVmInfos(
        vendingMachinesBean: List<VendingMachine>,
        realm: Realm?
    ): List<VmScannedRealmEntity> {
        val addressesToCall =
            vendingMachinesBean.map { vm -> FormatUtil.cleanMacAddress(vm.bleAddress) }
        // Checking connectivity first skips the network call, and its failure path, entirely when
        // the device is offline.
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            return RealmManager.getVmListScannedByAddress(addressesToCall, realm)
        }
        val vmInfoCall = safeApiCall {
            HttpClientSelector.smartVendingApi!!.getVmInfo(
                requestHelper.composeBaseQueryParam(),
                UserDAO.getLoggedUserId(),
                UserWalletDAO.getCurrentWalletBrand(),
                addressesToCall.toTypedArray()
            )
        }
        if (vmInfoCall !is ResultWrapper.Success) {
            return RealmManager.getVmListScannedByAddress(addressesToCall, realm)
        }
        val vmInfoResponse = vmInfoCall.response
        // Server entries whose address matches none of the scanned machines are skipped. For
        // duplicate addresses, firstOrNull picks the first bean's cleaned BLE name.
        for (vmInfo in vmInfoResponse.vmInfo) {
            val vmBean = vendingMachinesBean.firstOrNull { vm ->
                vmInfo.bleAddress == FormatUtil.cleanMacAddress(
                    vm.bleAddress
                )
            }
            if (vmBean != null) {
                // Saved without the realm parameter, so the writes do not go through the caller's
                // Realm instance.
                RealmManager.saveVmScanned(
                    vmInfo.bleAddress,
                    vmBean.cleanedBleName,
                    vmInfo.vmSerialNumber,
                    vmInfo.description,
                    vmInfo.vmOfficeCod,
                    vmInfo.vmTypeCod,
                    vmInfo.logoUrl
                )
            }
        }
        // Read after saving, so the list includes the entries just refreshed. Addresses that were
        // never saved are simply absent.
        return RealmManager.getVmListScannedByAddress(addressesToCall, realm)
    }

    /**
     * Precondition: the machine's address must clean to a non-null value, since the !! throws
     * otherwise.
     */
    fun getLocalVmNameToShow(vendingMachine: VendingMachine, realm: Realm): VmScannedRealmEntity? {
        val address = FormatUtil.cleanMacAddress(vendingMachine.bleAddress)
        return RealmManager.getVmScannedByAddress(address!!, realm)
    }

    /**
     * Always marks the protocol as BLE. The wallet brand and credit come from the stored current
     * wallet, with an empty brand when none is stored.
     */
    suspend fun startConnection(
        vm: VendingMachine,
        silentScan: Boolean
    ): ResultWrapper<StartConnectionResponse> {
        // Set before the request is built, so the request and the connectionProtocol getter agree.
        CONNECTION_PROTOCOL = "BLE"
        Realm.getDefaultInstance().use { realm ->
            val currentWallet = UserWalletDAO.getCurrentWallet(realm)
            val savedCurrentWalletBrand = currentWallet?.getWalletBrand() ?: ""
            val walletCredit = currentWallet?.getWalletCredit()
            val bleAddress = FormatUtil.cleanMacAddress(vm.bleAddress)
            // The event logs the raw BLE address, while the request carries the cleaned one.
            EventsLog.logEvent(
                LoggableEvents.Events.START_CONNECTION_INIT,
                StartConnectionInitData(vm.bleAddress)
            )
            val request = StartConnectionRequest(
                requestHelper.composeAppVersionParam(),
                requestHelper.composeAppKeyParam(),
                requestHelper.composeAppCrcParam(),
                requestHelper.composeLanguageParam(),
                requestHelper.composeDeviceIdParam(),
                requestHelper.composeBrandParam(),
                requestHelper.composeClientTimestampParam(),
                UserDAO.getUserId(),
                savedCurrentWalletBrand,
                walletCredit,
                FormatUtil.cleanMacAddress(bleAddress),
                silentScan,
                CONNECTION_PROTOCOL
            )
            return safeApiCall {
                HttpClientSelector.smartVendingApi!!.startConnection(request)
            }
        }
    }

    /**
     * Stores the caller's protocol as the shared current protocol. It always sends silentScan as
     * false, and sends rssi only when the caller has one.
     */
    suspend fun startConnectionForQrCode(
        bleAddress: String,
        connectionProtocol: String,
        rssi: Int? = null,
        scannedWalletBrand: String? = null
    ): ResultWrapper<StartConnectionResponse> {
        CONNECTION_PROTOCOL = connectionProtocol
        Realm.getDefaultInstance().use { realm ->
            val currentWallet = UserWalletDAO.getCurrentWallet(realm)
            val savedCurrentWalletBrand = currentWallet?.getWalletBrand() ?: ""
            val walletCredit = currentWallet?.getWalletCredit()
            EventsLog.logEvent(
                LoggableEvents.Events.START_CONNECTION_INIT,
                StartConnectionInitData(bleAddress)
            )
            // The scanned wallet brand, when given, replaces the stored brand. Wallet credit is
            // still read from the stored current wallet.
            val request = StartConnectionRequest(
                requestHelper.composeAppVersionParam(),
                requestHelper.composeAppKeyParam(),
                requestHelper.composeAppCrcParam(),
                requestHelper.composeLanguageParam(),
                requestHelper.composeDeviceIdParam(),
                requestHelper.composeBrandParam(),
                requestHelper.composeClientTimestampParam(),
                UserDAO.getUserId(),
                scannedWalletBrand ?: savedCurrentWalletBrand,
                walletCredit,
                FormatUtil.cleanMacAddress(bleAddress),
                false,
                CONNECTION_PROTOCOL,
                rssi
            )
            return safeApiCall {
                HttpClientSelector.smartVendingApi!!.startConnectionForQrCode(request)
            }
        }
    }

    /**
     * Completes a pre-authorisation by order number, which may be null. It uses the stored current
     * wallet brand.
     */
    suspend fun connectionPreAuthFinalize(orderNumber: String?): ResultWrapper<BaseResponse> {
        val request = AddPaymentMethodFinalizeRequest(
            requestHelper.composeAppVersionParam(),
            requestHelper.composeAppKeyParam(),
            requestHelper.composeAppCrcParam(),
            requestHelper.composeLanguageParam(),
            requestHelper.composeDeviceIdParam(),
            requestHelper.composeBrandParam(),
            requestHelper.composeClientTimestampParam(),
            UserDAO.getUserId(),
            UserWalletDAO.getCurrentWalletBrand(),
            orderNumber
        )
        return safeApiCall {
            HttpClientSelector.smartVendingApi!!.connectionPreAuthFinalize(request)
        }
    }

    /**
     * The request is composed inside the safeApiCall block, so its client timestamp is taken when
     * the call runs. An empty address is sent as null; any other value, null included, goes
     * through cleanMacAddress.
     */
    suspend fun checkConnection(
        sessionToken: Long,
        bleAddress: String? = null,
        scannedWalletBrand: String? = null
    ): ResultWrapper<CheckConnectionResponse> {
        return safeApiCall {
            val request = CheckConnectionRequest(
                requestHelper.composeAppVersionParam(),
                requestHelper.composeAppKeyParam(),
                requestHelper.composeAppCrcParam(),
                requestHelper.composeLanguageParam(),
                requestHelper.composeDeviceIdParam(),
                requestHelper.composeBrandParam(),
                requestHelper.composeClientTimestampParam(),
                UserDAO.getUserId(),
                scannedWalletBrand ?: UserWalletDAO.getCurrentWalletBrand(),
                sessionToken,
                if (bleAddress == "") null
                else FormatUtil.cleanMacAddress(bleAddress)
            )
            HttpClientSelector.smartVendingApi!!.checkConnection(request)
        }
    }

    /**
     * Sends the chosen vend mode together with optional NFC card data (UID, SAK, ATQA) and tagless
     * products. An empty bleAddress is sent as null, like in checkConnection. bleFailed defaults
     * to false rather than null.
     */
    suspend fun makeConnection(
        sessionToken: Long,
        vendMode: String?,
        toUseCustomPrices: Boolean,
        bleFailed: Boolean? = false,
        cardUid: String? = null,
        cardSak: Long? = null,
        cardAtqa: Long? = null,
        productWithoutTags: List<ProductWithNoTagRequest?>? = null,
        bleAddress: String? = null,
        scannedWalletBrand: String? = null
    ): ResultWrapper<MakeConnectionResponse> {
        return safeApiCall {
            val vmMakeConnRequest = MakeConnectionRequest(
                requestHelper.composeAppVersionParam(),
                requestHelper.composeAppKeyParam(),
                requestHelper.composeAppCrcParam(),
                requestHelper.composeLanguageParam(),
                requestHelper.composeDeviceIdParam(),
                requestHelper.composeBrandParam(),
                requestHelper.composeClientTimestampParam(),
                UserDAO.getUserId(),
                scannedWalletBrand ?: UserWalletDAO.getCurrentWalletBrand(),
                sessionToken,
                vendMode,
                toUseCustomPrices,
                bleFailed,
                cardUid,
                cardSak,
                cardAtqa,
                productWithoutTags,
                if (bleAddress == "") null
                else FormatUtil.cleanMacAddress(bleAddress)
            )
            HttpClientSelector.smartVendingApi!!.makeConnection(vmMakeConnRequest)
        }
    }

    /**
     * Returns false when no user is logged in, or when the upload does not succeed. Returns true
     * when there is nothing pending, without any network call, or when the server accepts the
     * batch.
     */
    suspend fun recoveryTransactions(): Boolean {
        val loggedUserId = UserDAO.getLoggedUserId()
        if (loggedUserId == null) {
            return false
        }
        // transactionToSend is the payload sent to the server. transactionIds is what gets marked
        // as sent afterwards.
        val model = RecoveryManager.retrieveTransactionNotSent()
        if (model.transactionToSend.isEmpty()) {
            return true
        }
        val request = RecoveryTransactionRequest(
            requestHelper.composeAppVersionParam(),
            requestHelper.composeAppKeyParam(),
            requestHelper.composeAppCrcParam(),
            requestHelper.composeLanguageParam(),
            requestHelper.composeDeviceIdParam(),
            requestHelper.composeBrandParam(),
            requestHelper.composeClientTimestampParam(),
            loggedUserId,
            model.transactionToSend
        )
        // The shared flag is raised only for the duration of the upload, so other code can see
        // that a recovery is in progress.
        SyncCreditWithServerNew.recoveryRunning = true
        val requestWrapper = safeApiCall {
            HttpClientSelector.smartVendingApi!!.recoveryTransactions(request)
        }
        SyncCreditWithServerNew.recoveryRunning = false
        // RECOVERY_START is logged after the call returns, with the same payload type used for
        // success.
        EventsLog.logEvent(
            LoggableEvents.Events.RECOVERY_START,
            RecoverySuccessData(model.transactionToSend)
        )
        if (requestWrapper is ResultWrapper.Success) {
            // Pending transactions are marked as sent only on success. After a failure they remain
            // for the next attempt.
            RecoveryManager.saveTransactionSent(model.transactionIds)
            EventsLog.logEvent(
                LoggableEvents.Events.RECOVERY_SUCCESS,
                RecoverySuccessData(model.transactionToSend)
            )
            // Only on success are the local wallets updated from the wallets the server returns.
            RecoveryManager.updateWalletAfterRecovery(requestWrapper.response.userWallets)
            return true
        }
        if (requestWrapper is ResultWrapper.Error) {
            val t = requestWrapper.error
            // A 507 HTTP error is not logged as a recovery error, but the method still returns
            // false.
            if (!(t is HttpException && t.code() == 507)) {
                EventsLog.logEvent(
                    LoggableEvents.Events.RECOVERY_ERROR,
                    RecoveryErrorData(model.transactionToSend, t.message)
                )
            }
        }
        // Reached on any non-success result, including an unauthorised one, and nothing more is
        // done for it.
        return false
    }

    /**
     * Unlike recoveryTransactions, it does not return early on an empty pending list, so a request
     * is always sent for a logged user. On success it does not update the local wallets.
     */
    suspend fun recoveryTransactionsWithNoCheck(activity: Activity?): Boolean {
        val loggedUserId = UserDAO.getLoggedUserId()
        if (loggedUserId == null) {
            return false
        }
        val model = RecoveryManager.retrieveTransactionNotSent()
        val request = RecoveryTransactionRequest(
            requestHelper.composeAppVersionParam(),
            requestHelper.composeAppKeyParam(),
            requestHelper.composeAppCrcParam(),
            requestHelper.composeLanguageParam(),
            requestHelper.composeDeviceIdParam(),
            requestHelper.composeBrandParam(),
            requestHelper.composeClientTimestampParam(),
            loggedUserId,
            model.transactionToSend
        )
        SyncCreditWithServerNew.recoveryRunning = true
        val recoveryTransactionsResponseResultWrapper =
            safeApiCall {
                HttpClientSelector.smartVendingApi!!.recoveryTransactions(request)
            }
        SyncCreditWithServerNew.recoveryRunning = false
        EventsLog.logEvent(
            LoggableEvents.Events.RECOVERY_START,
            RecoverySuccessData(model.transactionToSend)
        )
        if (recoveryTransactionsResponseResultWrapper is ResultWrapper.Success) {
            RecoveryManager.saveTransactionSent(model.transactionIds)
            EventsLog.logEvent(
                LoggableEvents.Events.RECOVERY_SUCCESS,
                RecoverySuccessData(model.transactionToSend)
            )
            return true
        } else if (recoveryTransactionsResponseResultWrapper is ResultWrapper.UnauthorizedError) {
            // An unauthorised result shows the expired-session message and logs the user out. The
            // method then returns false.
            Toast.makeText(activity, R.string.refresh_expired, Toast.LENGTH_LONG).show()
            HttpManager.getInstance().doRequest().doLogout(false)
        } else if (recoveryTransactionsResponseResultWrapper is ResultWrapper.Error) {
            val t = recoveryTransactionsResponseResultWrapper.error
            if (!(t is HttpException && t.code() == 507)) {
                EventsLog.logEvent(
                    LoggableEvents.Events.RECOVERY_ERROR,
                    RecoveryErrorData(model.transactionToSend, t.message)
                )
            }
        }
        return false
    }

    /**
     * Same flow as recoveryTransactionsWithNoCheck, except that success also updates the local
     * wallets from the response, and a 507 HTTP error counts as success.
     */
    suspend fun recoveryTransactionsWithNoCheckForStartConnection(activity: Activity?): Boolean {
        // The elvis return gives false when no user is logged in, just like the explicit null
        // checks above.
        val userId = UserDAO.getLoggedUserId() ?: return false
        val model = RecoveryManager.retrieveTransactionNotSent()
        val request = RecoveryTransactionRequest(
            requestHelper.composeAppVersionParam(),
            requestHelper.composeAppKeyParam(),
            requestHelper.composeAppCrcParam(),
            requestHelper.composeLanguageParam(),
            requestHelper.composeDeviceIdParam(),
            requestHelper.composeBrandParam(),
            requestHelper.composeClientTimestampParam(),
            userId,
            model.transactionToSend
        )
        SyncCreditWithServerNew.recoveryRunning = true
        val requestWrapper = safeApiCall {
            HttpClientSelector.smartVendingApi!!.recoveryTransactions(request)
        }
        SyncCreditWithServerNew.recoveryRunning = false
        EventsLog.logEvent(
            LoggableEvents.Events.RECOVERY_START,
            RecoverySuccessData(model.transactionToSend)
        )
        if (requestWrapper is ResultWrapper.Success) {
            // Only success marks the transactions sent. A 507 returns true, but the transactions
            // stay pending.
            RecoveryManager.saveTransactionSent(model.transactionIds)
            EventsLog.logEvent(
                LoggableEvents.Events.RECOVERY_SUCCESS,
                RecoverySuccessData(model.transactionToSend)
            )
            RecoveryManager.updateWalletAfterRecovery(requestWrapper.response.userWallets)
            return true
        } else if (requestWrapper is ResultWrapper.UnauthorizedError) {
            // The activity may be null. The toast is built with it anyway, before the logout.
            Toast.makeText(activity, R.string.refresh_expired, Toast.LENGTH_LONG).show()
            HttpManager.getInstance().doRequest().doLogout(false)
        } else if (requestWrapper is ResultWrapper.Error) {
            val t = requestWrapper.error
            // 507 is treated as a successful recovery before starting a connection
            if (t is HttpException && t.code() == 507) {
                return true
            }
            EventsLog.logEvent(
                LoggableEvents.Events.RECOVERY_ERROR,
                RecoveryErrorData(model.transactionToSend, t.message)
            )
        }
        return false
    }

    companion object {
        /**
         * Shared across all instances. Written by both start-connection methods and read by the
         * connectionProtocol getter.
         */
        private var CONNECTION_PROTOCOL = ""

        /**
         * Shared, nullable flag that starts as false. It changes only through
         * setIsQrCodeConnectionSupported.
         */
        private var IS_QR_CODE_CONNECTION_SUPPORTED: Boolean? = false

        /**
         * The pause, in milliseconds, between end-connection retries. Together with the
         * three-attempt limit below, it bounds the retry loop in endConnection.
         */
        private const val END_CONNECTION_DELAY_BETWEEN_ATTEMPTS = 5000L
        private const val END_CONNECTION_MAX_ATTEMPTS = 3
    }
}
