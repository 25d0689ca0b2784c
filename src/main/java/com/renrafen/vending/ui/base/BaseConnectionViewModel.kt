/*
 * Starts a vending-machine connection and carries it up to the point where a subclass takes over.
 * checkPossibleVmUse checks the network, recovers pending transactions, calls the start-connection
 * API and stores the response in ConnectionUtils and in startConnectionResponse. It then either
 * offers the modes through the bottom-sheet LiveData or selects a forced mode itself.
 * selectVmModeAndProceed logs the choice, calls makeConnection when the BLE protocol needs it, and
 * hands off to flatProcedure, which routes to a pre-authorization step or straight to
 * proceedToConnection. All UI work is done by posting to LiveData fields, and card flows pause on
 * two rendezvous channels until CreditCardManager sends a result.
 */
package com.renrafen.vending.ui.base

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.renrafen.vending.R
import com.renrafen.vending.manager.CreditCardManager
import com.renrafen.vending.manager.bluetooth.BleConnectionStats
import com.renrafen.vending.manager.bluetooth.VmModeManager
import com.renrafen.vending.manager.crypto.CryptoManager
import com.renrafen.vending.manager.preferences.SharedPreferenceManager
import com.renrafen.vending.model.CreditCardMode
import com.renrafen.vending.model.DiscountSurchargeMode
import com.renrafen.vending.model.DiscountSurchargeWelfareMode
import com.renrafen.vending.model.FreeMode
import com.renrafen.vending.model.FreeRecycleMode
import com.renrafen.vending.model.FreeVendMode
import com.renrafen.vending.model.FreeVendMultiTypeMode
import com.renrafen.vending.model.FreeVendWelfareCredit
import com.renrafen.vending.model.FreeVendWelfareMode
import com.renrafen.vending.model.LocalDiscountSurchargeMode
import com.renrafen.vending.model.NegCreditMode
import com.renrafen.vending.model.NegCreditNDispMode
import com.renrafen.vending.model.ReceiptItem
import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.model.VmMode
import com.renrafen.vending.model.WalletMode
import com.renrafen.vending.model.WelfareCardMode
import com.renrafen.vending.model.dto.UserWallet
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserPromoDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.persistence.entity.VmScannedRealmEntity
import com.renrafen.vending.persistence.realm.RealmManager
import com.renrafen.vending.repository.BaseConnectionRepository
import com.renrafen.vending.ui.connection.vm_connection.model.ReceiptModel
import com.renrafen.vending.ui.fridge_reservation.FridgeReservationMode
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.NetworkConnectionMonitor
import com.renrafen.vending.util.OSUtils
import com.renrafen.vending.util.toFormattedAmount
import com.renrafen.vending.util.VmUtil
import com.renrafen.vending.util.logger.EventsLog
import com.renrafen.vending.util.logger.LoggableEvents
import com.renrafen.vending.util.logger.logdatamodel.NetworkConnectionCheckData
import com.renrafen.vending.util.logger.logdatamodel.StartConnectionErrorData
import com.renrafen.vending.util.logger.logdatamodel.UserBannedData
import com.renrafen.vending.util.logger.logdatamodel.VmConnectionLogModel
import com.renrafen.vending.util.network.models.ConnectionPreAuthResponse
import com.renrafen.vending.util.network.models.ResultWrapper
import com.renrafen.vending.util.network.models.StartConnectionResponse
import io.realm.Realm
import java.math.BigDecimal
import kotlin.math.pow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Subclasses supply the repository, whose connectionProtocol picks the branch in
 * selectVmModeAndProceed, and the final proceedToConnection step. bleConnectionStats receives
 * wall-clock timestamps taken around the start-connection call.
 */
abstract class BaseConnectionViewModel(private var bleConnectionStats: BleConnectionStats) : BaseViewModel() {

    abstract val repository: BaseConnectionRepository
    /**
     * Called when a card flow ends without completing. In the pre-authorization wait this happens
     * for both an Error and any unexpected result. In the add-card wait it happens only for a
     * result that is neither CardAdded nor Error.
     */
    abstract fun onCreditCardFlowInterrupted()
    /**
     * Last step of every path that succeeds. flatProcedure calls it directly, or it runs after
     * makeConnectionPreAuth or finalizeConnectionPreAuth has written any preAuthAmount onto the
     * mode.
     */
    abstract suspend fun proceedToConnection(vm: VendingMachine, modeSelected: VmMode)
    /**
     * Written only by a successful start-connection call. selectVmModeAndProceed dereferences it
     * with !! on the BLE path, so that path needs an earlier successful checkPossibleVmUse in the
     * same view model.
     */
    var startConnectionResponse: StartConnectionResponse? = null
    /**
     * Becomes true when the response carries a fridge reservation id and the current wallet has
     * reservation mode enabled. Nothing in this class sets it back to false. While it is true,
     * handlePaymentMethods shows a single mode in the sheet instead of selecting it automatically.
     */
    var hasReservation: Boolean = false

    /**
     * Each LiveData is created lazily on first access. userBanned fires only when the
     * start-connection call fails with HTTP 403.
     */
    val userBanned: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }
    val modeBottomSheetVisible: MutableLiveData<Boolean> by lazy { MutableLiveData() }
    val modeBottomSheetVmData: MutableLiveData<VendingMachine> by lazy { MutableLiveData() }
    /**
     * Holds the modes the sheet lists. It is posted only when the user has a choice, or when a
     * reservation blocks automatic selection.
     */
    val modeBottomSheetListData: MutableLiveData<List<VmMode>> by lazy { MutableLiveData() }
    /**
     * Set instead of the list when the only mode is a CreditCardMode that has no stored card.
     */
    val modeBottomSheetCcData: MutableLiveData<CreditCardMode> by lazy { MutableLiveData() }
    /**
     * Receives the add-card page URL that the pre-authorization response returns in its first
     * recharge-service branch.
     */
    val openChromeTab: MutableLiveData<Event<String>> by lazy { MutableLiveData() }
    val closeNavigation: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }
    /**
     * Posted only when the remaining-payment purchase list loads successfully.
     */
    val receiptNavigation: MutableLiveData<Event<ReceiptModel>> by lazy { MutableLiveData() }
    val userHasFridgeReservation: MutableLiveData<String> by lazy { MutableLiveData() }
    /**
     * Pairs the card SDK error code with the raw xPayTimeout value as text. The raw value is used,
     * not the value multiplied by 60 that is passed to the SDK.
     */
    val xpayError: MutableLiveData<Pair<String?, String?>> by lazy { MutableLiveData() }
    /**
     * Carries the response together with a callback. The product pane must invoke that callback
     * for mode selection to continue.
     */
    val paneProductList: MutableLiveData<Event<Pair<StartConnectionResponse?, () -> Unit>>> by lazy { MutableLiveData() }
    val acceptWalletNavigation: MutableLiveData<Event<Pair<String,String>>> by lazy { MutableLiveData() }
    val startQrConnection: MutableLiveData<Event<String>> by lazy { MutableLiveData() }

    /**
     * Default Channel() is a rendezvous channel. The card manager is handed one of the two, and
     * this view model suspends in receive until a result is sent. Each flow has its own channel,
     * so each wait only sees results sent for that flow.
     */
    private val addCardResultChannel = Channel<CreditCardManager.CreditCardResult>()
    private val preAuthResultChannel = Channel<CreditCardManager.CreditCardResult>()

    /**
     * Reads the stored acceptance flag for the brand from the default Realm instance, which use
     * closes on return. A brand with no stored record counts as not accepted.
     */
    fun isPrivacyLegalContentAccepted(brand: String): Boolean {
        Realm.getDefaultInstance().use {
            val privacy = PrivacyAndTermsDAO.getPrivacyAndTermsByBrand(brand, it)
            return privacy?.legalContentAccepted ?: false
        }
    }

    /**
     * Runs the whole pre-selection flow and stops at the first failure, always with a posted alert
     * or event. tapNfc is forwarded to checkPossibleVmUseResult. activity is needed for the
     * connectivity check, the recovery call, mode labels and card SDK screens further down.
     */
    protected suspend fun checkPossibleVmUse(vm: VendingMachine, tapNfc: Boolean = false, activity: Activity) {
        // Collects online modes first and, only when no vend mode is forced, the offline modes
        // after them.
        val vmModesList = arrayListOf<VmMode>()
        //if currently there is no connection a no connection error is showed to the user
        if (!OSUtils.hasInternetConnection(activity)) {
            showSimpleAlert(R.string.notice_dialog_title, R.string.onboarding_no_internet_connection)
            return
        }
        // Every later exit clears the loading indicator, either in the recovery-failure branch or
        // right after the start-connection call returns.
        showLoading.postValue(Event(true))

        //check if there is a finish transaction to still retrieve information
        val success = repository.recoveryTransactionsWithNoCheckForStartConnection(activity)
        // When recovery fails, no start-connection request is made and the user gets the generic
        // alert.
        if (!success) {
            showGenericErrorAlert()
            showLoading.postValue(Event(false))
            return
        }
        UserDAO.cleanOldTransactions()
        // Connectivity is checked a second time here only so the result can be logged with the
        // machine address.
        EventsLog.logEvent(
            LoggableEvents.Events.NETWORK_CONNECTION_CHECK_CAPABILITY,
            NetworkConnectionCheckData(
                vm.bleAddress, hasInternetConnection =
                OSUtils.hasInternetConnection(
                    activity
                )
            )
        )
        // connection stats
        bleConnectionStats.netCallInitStartConnectionTimeStamp = System.currentTimeMillis()
        // wrapApiCall turns the call into a ResultWrapper. Only Success continues, and only then
        // is the end timestamp recorded. Any other wrapper kind returns silently.
        val result = wrapApiCall {
            checkPossibleVmUseResult(vm, tapNfc)
        }
        showLoading.postValue(Event(false))
        when (result) {
            is ResultWrapper.Success -> {
                bleConnectionStats.netCallEndStartConnectionTimeStamp = System.currentTimeMillis()
                startConnectionResponse = result.response
            }

            is ResultWrapper.Error -> {
                // HTTP 403 is handled as a ban: it is logged with the current wallet brand and
                // userBanned fires with no generic alert. Any other error shows the generic alert,
                // and dismissing it closes navigation.
                if (result.error is HttpException && (result.error as HttpException).code() == 403) {
                    EventsLog.logEvent(
                        LoggableEvents.Events.USER_BANNED,
                        UserBannedData(UserWalletDAO.getCurrentWalletBrand())
                    )
                    userBanned.postValue(Event(Unit))
                } else showGenericErrorAlert { closeNavigation.postValue(Event(Unit)) }
                return
            }

            else -> return
        }

        // keep the start connection data for the rest of the flow
        ConnectionUtils.startConnectionResponse = result.response
        // These ConnectionUtils values outlive this call and are read by later steps such as the
        // mode and connection handling. They are written before any of the early returns below.
        ConnectionUtils.isQrCodeConnectionSupported = result.response.isQrCodeConnectionSupported
        ConnectionUtils.sessionToken = result.response.sessionToken
        ConnectionUtils.toUseCustomPrice = result.response.toUseCustomPrices
        ConnectionUtils.isMultiVend = result.response.isMultiVend
        // a pending payment is shown first; its purchase list can be opened from the alert
        if (result.response.remainingPayment != null) {
            // In this branch nothing else from the response is applied: no key, no modes and no
            // wallet alignment. The primary button loads the purchase list using the
            // remainingPayment's own address, token and payment method type, not the scanned
            // machine's.
            alertDialog.postValue(
                Event(
                    Alert.FullscreenWithMessage(
                        title = R.string.fridge_balance_pre_auth_title1,
                        message = result.response.message.toString(),
                        primaryButtonText = R.string.fridge_balance_pre_auth_btn1,
                        primaryButtonCallback =
                            {
                                getRemaingPurchaseList(
                                    result.response.remainingPayment!!.bleAddress,
                                    result.response.remainingPayment!!.sessionToken,
                                    result.response.remainingPayment!!.paymentMethodType,
                                    activity
                                )
                            },
                        secondButtonText = R.string.generic_close,
                        secondButtonCallback = { closeNavigation.postValue(Event(Unit)) },
                    )
                )
            )
            return
        }
        // A message without a remaining payment ends the flow as an error. It is shown, logged as
        // START_CONNECTION_ERROR with the cleaned MAC address, and closing the alert closes
        // navigation.
        if (!result.response.message.isNullOrEmpty()) {
            alertDialog.postValue(
                Event(
                    Alert.SimpleWithMessage(
                        title = R.string.notice_dialog_title,
                        message = result.response.message!!,
                        positiveButtonFunction = { closeNavigation.postValue(Event(Unit)) }
                    )
                )
            )
            EventsLog.logEvent(
                LoggableEvents.Events.START_CONNECTION_ERROR,
                StartConnectionErrorData(
                    FormatUtil.cleanMacAddress(vm.bleAddress),
                    "START_CONNECTION_GENERIC_ERROR"
                )
            )
            return
        }

        // null means the user chooses a mode. "NEG_CREDIT" and "NEG_CREDIT_NDISP" force that mode.
        // Any other value returns after all the state below has already been applied.
        val vendMode = result.response.vendMode

        // The crypto singleton is cleared and then given the response's result value as its
        // current key. This happens before any mode is chosen.
        CryptoManager.getInstance().clearKey()
        CryptoManager.getInstance()
            .setmCurrentAesSymmetricCryptedKey(result.response.result)

        // Runs for both the user-choice and forced-mode branches. It receives the machine's BLE
        // name along with the whole response.
        repository.alignWalletCreditAndFreeVend(result.response, vm.bleName)

        // makeConnection later reads this token and sends 0 when it is null.
        vm.sessionToken = result.response.sessionToken
        val toUseCustomPrices = result.response.toUseCustomPrices
        val fridgeDoorUnlockTimeout = result.response.fridgeDoorLockedTime
        // The value is stored only when present, so a response without it leaves any earlier
        // stored timeout unchanged.
        if (fridgeDoorUnlockTimeout != null) {
            SharedPreferenceManager.get().save(
                "FRIDGE_DOOR_UNLOCK_TIMEOUT",
                fridgeDoorUnlockTimeout
            )
        }
        // The online modes parsed from the response start the list. Offline modes are appended
        // later only when vendMode is null.
        vmModesList.addAll(repository.parseOnlineModes(result.response))
        // vmType is replaced only when the response provides one. flatProcedure later tests this
        // value.
        if (result.response.vmTypeCod != null) {
            vm.vmType = result.response.vmTypeCod!!
        }

        // The reservation id is posted only when walletHasFridgeReservation reads true from Realm.
        // Otherwise hasReservation keeps whatever value it already had.
        result.response.fridgeReservationId?.let {
            if (walletHasFridgeReservation) {
                userHasFridgeReservation.postValue(it)
                hasReservation = true
            }
        }

        // A missing priority defaults to true before cleanVmModes receives it.
        val freeVendPriority = result.response.freeVendPriority ?: true

        vm.logoUrl = result.response.logoUrl
        vm.nameToShow = result.response.vmFriendlyName

        // User and promo data are updated on both the user-choice and forced-mode paths.
        this.updateUserData(result.response)

        // without a forced vend mode, online and offline modes are offered to the user
        if (vendMode == null) {

            // startConnectionResponse was set to this same response in the Success branch, so the
            // offline lookup sees the current response.
            val offLineModes = repository.getOfflineModes(vm, startConnectionResponse)
            vmModesList.addAll(offLineModes)

            // Its return value is not used. handlePaymentMethods reads the same vmModesList
            // instance after this call.
            repository.cleanVmModes(
                vmModesList,
                vm,
                toUseCustomPrices,
                freeVendPriority
            )

            // When the response lists products without tags, the product pane is shown first and
            // mode handling waits for its callback. The callback launches a new coroutine in
            // viewModelScope because the lambda is not suspending. A null or empty list takes the
            // direct branch instead.
            if (startConnectionResponse?.productsWithoutTags?.isNullOrEmpty() == false) {
                paneProductList.postValue(Event(Pair(startConnectionResponse,{
                    viewModelScope.launch {
                        handlePaymentMethods(vmModesList, vm, activity)
                    }
                })))
            } else {
                handlePaymentMethods(vmModesList, vm, activity)
            }
        } else {
            when (vendMode) {
                "NEG_CREDIT" -> {
                    // Forced modes skip the bottom sheet. The mode object is built from the
                    // response and selected immediately.
                    val negCredit = repository.getNegCredit(result.response)
                    selectVmModeAndProceed(vm, negCredit, activity)
                }

                "NEG_CREDIT_NDISP" -> {
                    val negCreditNDisp = repository.getNegCreditNDisp(result.response)
                    selectVmModeAndProceed(vm, negCreditNDisp, activity)

                }

                else -> {
                    // An unknown forced vend mode ends the flow with no alert. The key, wallet
                    // alignment and user data have already been applied by this point.
                    return
                }
            }
        }
    }

    /**
     * Chooses between selecting automatically and showing the sheet, based on how many modes
     * exist. For example, a list holding only a WalletMode with hasReservation false goes straight
     * to selectVmModeAndProceed. The same list with hasReservation true is shown in the sheet.
     */
    private suspend fun handlePaymentMethods(modes: List<VmMode>, vm: VendingMachine, activity: Activity) {
        if (modes.size == 1) {
            val mode = modes.first()
            // A lone card mode without a stored card cannot be used directly, so the sheet opens
            // with the card data and not the list.
            if (mode is CreditCardMode && mode.creditCard == null) {
                modeBottomSheetVmData.postValue(vm)
                modeBottomSheetVisible.postValue(true)
                modeBottomSheetCcData.postValue(mode)
            } else if (!hasReservation) {
                // Automatic selection happens only for one usable mode and no fridge reservation.
                selectVmModeAndProceed(vm, mode, activity)
            } else {
                modeBottomSheetVmData.postValue(vm)
                modeBottomSheetVisible.postValue(true)
                modeBottomSheetListData.postValue(modes)
            }
        } else if (modes.isEmpty()) {
            // An empty list after cleaning is reported as a generic error, and dismissing it
            // closes navigation.
            showGenericErrorAlert { closeNavigation.postValue(Event(Unit)) }
        } else {
            // Two or more modes always go to the sheet, whatever the reservation state.
            modeBottomSheetVmData.postValue(vm)
            modeBottomSheetVisible.postValue(true)
            modeBottomSheetListData.postValue(modes)
        }
    }

    /**
     * Writes vendOffline and offlineTimeout to the user entity. Promo data is written only when
     * activePromo is present, keyed by the current user id.
     */
    fun updateUserData(response: StartConnectionResponse) {
        UserDAO.updateUserEntityDataAfterStartConnection(
            response.vendOffline,
            response.offlineTimeout
        )
        if (response.activePromo != null) {
            UserPromoDAO.updateUserPromoDataAfterStartConnection(response.activePromo, UserDAO.getUserId())
        }
    }

    /**
     * Invoked from the remaining-payment alert button, which is not a suspending context, so it
     * launches its own coroutine. On failure it only hides loading and posts nothing else.
     */
    private fun getRemaingPurchaseList(
        bleAddress: String,
        sessionToken: Long,
        paymentMethodType: String,
        activity: Activity
    ) {
        viewModelScope.launch {
            showLoading.postValue(Event(true))
            val result =
                repository.getPurchaseList(bleAddress, sessionToken, paymentMethodType)
            showLoading.postValue(Event(false))
            var receiptModel: ReceiptModel? = null
            if (result is ResultWrapper.Success) {
                val totalAmount = result.response.totalAmount
                // Each purchase keeps its amount twice, as a formatted string for display and as
                // the raw value. Every item carries the response's transactionId.
                val productList: List<ReceiptItem> =
                    result.response.purchasesList
                        .map { purchase ->
                            ReceiptItem.Remote(
                                purchase.productDes,
                                purchase.productAmount.toFormattedAmount(),
                                purchase.productTaken,
                                purchase.productImageUrl,
                                purchase.productTagId,
                                purchase.productAmount,
                                result.response.transactionId
                            )
                        }
                val remainingAmount = result.response.remainingAmount
                val paymentMethod = result.response.paymentMethod
                // Converts the server payment method into the label shown on the receipt. The
                // result is dereferenced with !! when the model is built.
                val onlinePaymentString =
                    VmModeManager(activity.resources).getOnlinePaymentMethod(
                        paymentMethod,
                        false
                    )
                // Both values stay null when the machine at bleAddress was never scanned and
                // stored locally.
                var vmDeviceType: Int? = null
                var vmNameToShow: String? = null
                val support = result.response.supportRequestsEnabled
                // Device type and display name come from the locally stored scanned-machine
                // record. The Realm instance is closed before the model is built.
                Realm.getDefaultInstance().use { realm ->
                    val vendingMachine: VmScannedRealmEntity? = RealmManager.getVmScannedByAddress(
                        bleAddress,
                        realm
                    )
                    if (vendingMachine != null) {
                        vmDeviceType = VmUtil.getDeviceTypeStringRes(
                            FormatUtil.getTypeVM(vendingMachine.bleName)!!
                        )
                        vmNameToShow = vendingMachine.nameToShow
                    }
                }
                val receiptRequestUrl = result.response.receiptRequestUrl
                val transactionDate = result.response.transactionTime
                val transactionId = result.response.transactionId
                // The constructor is positional, so the order of these arguments must match
                // ReceiptModel's parameters. The null after the payment label and the false, null,
                // null group are fixed values in this flow.
                receiptModel = ReceiptModel(
                    vmDeviceType,
                    vmNameToShow,
                    bleAddress,
                    sessionToken,
                    onlinePaymentString!!,
                    null,
                    productList,
                    totalAmount,
                    remainingAmount,
                    support,
                    receiptRequestUrl,
                    false,
                    null,
                    null,
                    transactionDate,
                    transactionId
                )
            }
            // receiptModel is set only in the Success branch, so navigation happens only when the
            // list loaded.
            if (receiptModel != null) {
                receiptNavigation.postValue(Event(receiptModel))
            }
        }
    }

    /**
     * Records the choice in ConnectionUtils, logs one analytics event matching the mode's type,
     * hides the sheet, then continues according to the repository's connection protocol.
     */
    protected suspend fun selectVmModeAndProceed(vm: VendingMachine, modeSelected: VmMode, activity: Activity) {
        ConnectionUtils.vendModeSelected = modeSelected
        ConnectionUtils.parsedVm = vm
        // LOG FREE MODES
        if (modeSelected is FreeMode) {
            // The type checks form an else-if chain, so a mode that matches several types is
            // logged only by the first matching branch.
            if (modeSelected is FreeVendMode) {
                EventsLog.logEvent(
                    LoggableEvents.Events.FREE_VEND_CHOOSEN_VM,
                    VmConnectionLogModel(vendingMachine = vm.vmType, freeUse = modeSelected.freeUse, bleAddress = vm.bleAddress)
                )
                // MULTI VEND FREE
            } else if (modeSelected is FreeVendMultiTypeMode) {
                EventsLog.logEvent(
                    LoggableEvents.Events.VM_SERVICE_CHOOSEN, VmConnectionLogModel(
                        freeVendServicesList = modeSelected.selections,
                        bleAddress = vm.bleAddress
                    )
                )
            } else if (modeSelected is FreeRecycleMode) {
                EventsLog.logEvent(
                    LoggableEvents.Events.REVERSE_CHOOSEN_VM, VmConnectionLogModel(
                        freeUse = modeSelected.freeUse, bleAddress = vm.bleAddress
                    )
                )
            } else if (modeSelected is FreeVendWelfareMode) {
                EventsLog.logEvent(
                    LoggableEvents.Events.WELFARE_SRVICE_CHOOSEN_VM, VmConnectionLogModel(
                        welfareServiceTitle = modeSelected.title,
                        welfareServiceDescription = modeSelected.description,
                        welfareServiceId = modeSelected.welfareServiceId,
                        bleAddress = vm.bleAddress,
                        welfareServiceRemainingValue = modeSelected.welfareServiceRemainingValue?.toDouble()
                    )
                )
            } else if (modeSelected is FreeVendWelfareCredit) {
                EventsLog.logEvent(
                    LoggableEvents.Events.WELFARE_SRVICE_CHOOSEN_VM,
                    VmConnectionLogModel(
                        welfareServiceTitle = modeSelected.title,
                        welfareServiceDescription = modeSelected.description,
                        welfareServiceId = modeSelected.welfareServiceId,
                        bleAddress = vm.bleAddress,
                        welfareServiceRemainingValue = modeSelected.welfareServiceRemainingValue
                    )
                )
            }
        } else if (modeSelected is DiscountSurchargeMode) {
            // A local discount or surcharge logs DISCOUNT_CHOOSEN_VM or SURCHARGE_CHOOSEN_VM
            // depending on isDiscount. It also logs the current local credit.
            if (modeSelected is LocalDiscountSurchargeMode) {
                // LOG LOCALS DISCOUNT AND SURCHARGES
                val logEvent =
                    if (modeSelected.isDiscount) LoggableEvents.Events.DISCOUNT_CHOOSEN_VM else LoggableEvents.Events.SURCHARGE_CHOOSEN_VM
                EventsLog.logEvent(
                    logEvent, VmConnectionLogModel(
                        userCredit = UserDAO.getCurrentLocalCredit(),
                        bleAddress = vm.bleAddress,
                        discountId = modeSelected.promoId,
                        discountShortDescription = modeSelected.promoType,
                        discountPercentage = modeSelected.discountPercentage,
                        discountLongDescription = modeSelected.promoDiscTitle
                    )
                )
            } else if (modeSelected is DiscountSurchargeWelfareMode) {
                // LOG WELFARE DISCOUNT
                EventsLog.logEvent(
                    LoggableEvents.Events.WELFARE_SRVICE_CHOOSEN_VM, VmConnectionLogModel(
                        welfareServiceTitle = modeSelected.title,
                        welfareServiceDescription = modeSelected.description,
                        welfareServiceId = modeSelected.welfareServiceId,
                        bleAddress = vm.bleAddress
                    )
                )
            }

        } else if (modeSelected is WalletMode) {
            // LOG WALLET MODE CHOSEN
            EventsLog.logEvent(
                LoggableEvents.Events.WALLET_CHOOSEN_VM,
                VmConnectionLogModel(
                    userCredit = UserDAO.getCurrentLocalCredit(),
                    bleAddress = vm.bleAddress
                )
            )
        } else if (modeSelected is NegCreditMode) {
            // NEG CREDIT MODE
            EventsLog.logEvent(
                LoggableEvents.Events.NEG_CREDIT,
                VmConnectionLogModel(
                    userCredit = UserDAO.getCurrentLocalCredit(),
                    bleAddress = vm.bleAddress
                )
            )
        } else if (modeSelected is NegCreditNDispMode) {
            // NEG CREDIT NDISP MODE
            EventsLog.logEvent(
                LoggableEvents.Events.NEG_CREDIT_NDISP,
                VmConnectionLogModel(
                    userCredit = UserDAO.getCurrentLocalCredit(),
                    bleAddress = vm.bleAddress,
                )
            )
        } else if (modeSelected is CreditCardMode) {
            //CREDIT CARD
            // LOG CREDIT CARD CHOSEN
            EventsLog.logEvent(
                LoggableEvents.Events.CREDIT_CARD_CHOOSEN_VM, VmConnectionLogModel(
                    creditCardBrand = modeSelected.type,
                    creditCardNumber = modeSelected.creditCard?.cardNumber,
                    bleAddress = vm.bleAddress
                )
            )
        } else if (modeSelected is WelfareCardMode) {
            // WELFARE CARD
            // LOG WELFARE_CARD CHOSEN
            EventsLog.logEvent(
                LoggableEvents.Events.WELFARE_SRVICE_CHOOSEN_VM, VmConnectionLogModel(
                    welfareServiceTitle = modeSelected.title,
                    welfareServiceDescription = modeSelected.description,
                    paymentMethod = "WELFARE_CARD",
                    bleAddress = vm.bleAddress
                )
            )
        }
        // The sheet is hidden before any network step, whichever protocol follows.
        modeBottomSheetVisible.postValue(false)
        // Only BLE can call makeConnection. Both QR protocols go straight to flatProcedure. Any
        // other protocol value ends here with no further step.
        if (repository.connectionProtocol == CONNECTION_PROTOCOL_BLE) {
            // makeConnection is called only when the start connection response requires it
            if (ConnectionUtils.shouldCallMakeConnection(
                    startConnectionResponse!!.vendModeToCommunicate,
                    modeSelected,
                    startConnectionResponse
                )
            ) {
                showLoading.postValue(Event(true))
                // The vend mode string comes from ConnectionUtils.parseVendMode. The address is
                // sent in cleaned form, and custom prices default to false when the response has
                // no value.
                val makeConnectionResponse = repository.makeConnection(
                    vm.sessionToken ?: 0,
                    vendMode = ConnectionUtils.parseVendMode(
                        modeSelected,
                        startConnectionResponse
                    ),
                    toUseCustomPrices = startConnectionResponse?.toUseCustomPrices ?: false,
                    productWithoutTags = ConnectionUtils.productWithoutTag,
                    bleAddress = FormatUtil.cleanMacAddress(vm.bleAddress),
                    scannedWalletBrand = UserWalletDAO.getCurrentWalletBrand()
                )
                showLoading.postValue(Event(false))
                if (makeConnectionResponse is ResultWrapper.Success) {
                    // productWithoutTag is cleared only after success, so a failed call leaves it
                    // set.
                    ConnectionUtils.productWithoutTag = null
                    flatProcedure(vm, modeSelected, activity)
                } else {
                    // Unlike most errors in this class, this alert's callback is empty, so
                    // navigation is not closed.
                    showGenericErrorAlert { }
                }
            } else {
                flatProcedure(vm, modeSelected, activity)
            }
        } else if (repository.connectionProtocol == CONNECTION_PROTOCOL_QR_BACKUP || repository.connectionProtocol == CONNECTION_PROTOCOL_QR) {
            flatProcedure(vm, modeSelected, activity)
        }
    }

    /**
     * When vmType equals 8, every mode goes through pre-authorization. Otherwise only
     * CreditCardMode does, and every other mode proceeds directly. makeConnectionPreAuth handles
     * only WalletMode and CreditCardMode, so any other mode sent there gets the generic error.
     */
    suspend fun flatProcedure(vm: VendingMachine, modeSelected: VmMode, activity: Activity) {
        if (vm.vmType == 8) {
            makeConnectionPreAuth(vm, modeSelected, activity)
        } else if (modeSelected is CreditCardMode) {
            makeConnectionPreAuth(vm, modeSelected, activity)
        } else {
            proceedToConnection(vm, modeSelected)
        }
    }

    /**
     * Asks the server to pre-authorize the connection, then branches on the mode and, for cards,
     * on the recharge service the server returns. Depending on the branch it proceeds to the
     * connection, opens an add-card page, runs the card SDK and waits on a channel, or shows an
     * alert.
     */
    private suspend fun makeConnectionPreAuth(
        vm: VendingMachine,
        modeSelected: VmMode,
        activity: Activity
    ) {
        // Connectivity is checked through NetworkConnectionMonitor here, not through the OSUtils
        // check used at the start of the flow.
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            showNoNetworkAlert()
            return
        }
        showLoading.postValue(Event(true))
        val result: ResultWrapper<ConnectionPreAuthResponse> =
            wrapApiCall { repository.makeConnectionPreAuth(vm, modeSelected) }
        showLoading.postValue(Event(false))
        when (result) {
            is ResultWrapper.Success -> {
                val result = result.response
                // "ok" is compared ignoring case. Any other result shows the server message if
                // there is one.
                if (result.result.equals("ok", true)) {
                    if (modeSelected is WalletMode) {
                        // walletCredit is required for wallet mode. The local credit update and
                        // proceedToConnection both run only if a current wallet exists. With no
                        // wallet, nothing further happens and no alert appears.
                        if (result.walletCredit != null) {
                            // WALLET MODE LOCAL UPDATES
                           Realm.getDefaultInstance().use {
                               val wallet = UserWalletDAO.getCurrentWallet(it)
                               if (wallet != null) {
                                   repository.updateLocalWalletCredit(result.walletCredit)
                                   proceedToConnection(vm, modeSelected)
                               }
                           }
                        } else showGenericErrorAlert { closeNavigation.postValue(Event(Unit)) }
                    } else if (modeSelected is CreditCardMode) {
                        // In this first service branch a returned add-card URL takes precedence
                        // and the flow stops at openChromeTab. Otherwise a present preAuthAmount
                        // is converted and the connection proceeds. If both values are null,
                        // nothing is shown.
                        if (result.walletOnlineRechargeService == "EASYTRANSAC") {
                            if (result.addCardPageUrl != null) {
                                openChromeTab.postValue(Event(result.addCardPageUrl))
                            } else if (result.preAuthAmount != null) {
                                Realm.getDefaultInstance().use {
                                    val wallet = UserWalletDAO.getCurrentWallet(it)
                                    if (wallet != null) {
                                        // Same minor-to-major conversion as below. For example,
                                        // 1500 with 3 decimal places becomes 1500 / 1000.0 = 1.5,
                                        // and with 0 decimal places the amount is unchanged.
                                        modeSelected.preAuthAmount = BigDecimal.valueOf(
                                            result.preAuthAmount / 10.0.pow(wallet.walletDecimalPlaces.toDouble())
                                        )
                                        proceedToConnection(vm, modeSelected)
                                    }
                                }
                            }
                        } else if (result.walletOnlineRechargeService == "XPAY"
                            && result.apiKey != null
                            && result.secretKey != null
                            && result.orderNumber != null
                            && result.contractNumber != null
                        ) {
                            // A present preAuthAmount means a payment pre-authorization. Without
                            // one, the user is asked to add a card instead.
                            if (result.preAuthAmount != null) {
                                // The ?: return inside the inline use block returns from
                                // makeConnectionPreAuth itself when there is no current wallet.
                                // Loading is already hidden and no alert is shown.
                                Realm.getDefaultInstance().use { realm ->
                                    val wallet = UserWalletDAO.getCurrentWallet(realm) ?: return
                                    // The server sends the amount in minor units. Dividing by
                                    // 10^walletDecimalPlaces gives the major unit, e.g. 250 with 2
                                    // decimal places is 250 / 100.0 = 2.5. The BigDecimal is built
                                    // from that double's decimal form.
                                    val amount = BigDecimal.valueOf(
                                        result.preAuthAmount / 10.0.pow(wallet.walletDecimalPlaces.toDouble())
                                        )
                                    // xPayTimeout is multiplied by 60 before it is passed, so 5
                                    // becomes 300. A null timeout stays null.
                                    CreditCardManager.preAuthPayment(
                                        amount = amount,
                                        apiKey = result.apiKey,
                                        secretKey = result.secretKey,
                                        orderNumber = result.orderNumber,
                                        contractNumber = result.contractNumber,
                                        activity = activity,
                                        timeout = result.xPayTimeout?.let { minutes -> minutes * 60 },
                                        resultChannel = preAuthResultChannel
                                    )

                                    // Suspends until the card manager sends to
                                    // preAuthResultChannel. Because the channel is rendezvous, the
                                    // sender also waits until this receive takes the value.
                                    when (val cardResult = preAuthResultChannel.receive()) {
                                        is CreditCardManager.CreditCardResult.PreAuthCompleted -> {
                                            // The amount computed above is passed on, so the mode
                                            // gets its preAuthAmount only after the server
                                            // confirms the transaction code.
                                            finalizeConnectionPreAuth(
                                                codTrans = cardResult.codTrans,
                                                preAuthAmount = amount,
                                                vm = vm, modeSelected = modeSelected
                                            )
                                        }

                                        is CreditCardManager.CreditCardResult.Error -> {
                                            // The flow-interrupted hook runs before the error pair
                                            // is posted.
                                            onCreditCardFlowInterrupted()
                                            xpayError.postValue(
                                                Pair(cardResult.errorCode, result.xPayTimeout?.toString())
                                            )
                                        }

                                        else -> {
                                            onCreditCardFlowInterrupted()
                                        }
                                    }
                                }
                            } else {
                                // Without an amount to pre-authorize, the card-add screen is
                                // opened with the enabled payment methods from the response.
                                CreditCardManager.addXPayCreditCard(
                                    apiKey = result.apiKey,
                                    secretKey = result.secretKey,
                                    orderNumber = result.orderNumber,
                                    contractNumber = result.contractNumber,
                                    enabledMop = result.enabledMop,
                                    activity = activity,
                                    timeout = result.xPayTimeout?.let { minutes -> minutes * 60 },
                                    resultChannel = addCardResultChannel
                                )
                                // CardAdded goes to server finalization, which ends with a
                                // confirmation popup and not with proceedToConnection. An Error
                                // here posts xpayError without calling
                                // onCreditCardFlowInterrupted.
                                when (val cardResult = addCardResultChannel.receive()) {
                                    is CreditCardManager.CreditCardResult.CardAdded -> {
                                        finalizeConnectionAddCard(cardResult.codTrans)
                                    }

                                    is CreditCardManager.CreditCardResult.Error -> {
                                        xpayError.postValue(
                                            Pair(cardResult.errorCode, result.xPayTimeout?.toString())
                                        )
                                    }

                                    else -> {
                                        onCreditCardFlowInterrupted()
                                    }
                                }
                            }
                        } else if (result.walletOnlineRechargeService == "CLOUD_PAYMENTS") {
                            // A card mode without a stored card gets an alert shown directly
                            // through AlertDialogManager with the activity, not through
                            // alertDialog. With a card but no preAuthAmount, nothing is shown.
                            if (modeSelected.creditCard == null) {
                                AlertDialogManager.showNewAlertDialog(
                                    activity, Alert.SimpleWithMessage(
                                        title = R.string.cloud_payments_request_method_title,
                                        message = activity.getString(R.string.cloud_payments_request_method_message),
                                        positiveButtonText = R.string.generic_close,
                                        positiveButtonFunction = { closeNavigation.postValue(Event(Unit)) },
                                    )
                                )
                            } else if (result.preAuthAmount != null) {
                                Realm.getDefaultInstance().use {
                                    val wallet = UserWalletDAO.getCurrentWallet(it)
                                    if (wallet != null) {
                                        // Same conversion as the other branches. For example, 999
                                        // with 2 decimal places gives 9.99.
                                        modeSelected.preAuthAmount = BigDecimal.valueOf(
                                            result.preAuthAmount / 10.0.pow(wallet.walletDecimalPlaces.toDouble())
                                        )
                                        proceedToConnection(vm, modeSelected)
                                    }
                                }
                            }
                        } else showGenericErrorAlert { closeNavigation.postValue(Event(Unit)) }
                    } else showGenericErrorAlert { closeNavigation.postValue(Event(Unit)) }
                } else {
                    // A non-ok result with an empty or missing message falls back to the generic
                    // alert, which closes navigation.
                    if (result.message.isNullOrEmpty())
                        showGenericErrorAlert { closeNavigation.postValue(Event(Unit)) }
                    else
                        alertDialog.postValue(
                            Event(
                                Alert.SimpleWithMessage(
                                    title = R.string.notice_dialog_title,
                                    message = result.message,
                                    positiveButtonFunction = { closeNavigation.postValue(Event(Unit)) }
                                )
                            )
                        )
                }
            }

            else -> {
                // Handles the Error wrapper and any other non-Success wrapper the same way.
                showGenericErrorAlert { closeNavigation.postValue(Event(Unit)) }
            }
        }
    }

    /**
     * Confirms a newly added card with the server using the SDK's transaction code. On "ok" it
     * shows the success popup. A non-ok result with a message shows that message with no close
     * callback, and one without a message shows the generic alert that closes navigation.
     */
    private suspend fun finalizeConnectionAddCard(codTrans: String) {
        showLoading.postValue(Event(true))
        val result = wrapApiCall { repository.connectionPreAuthFinalize(codTrans) }
        showLoading.postValue(Event(false))
        when (result) {
            is ResultWrapper.Success -> {
                if (!result.response.result.equals("ok", true)) {
                    if (result.response.message != null)
                        alertDialog.postValue(
                            Event(
                                Alert.SimpleWithMessage(
                                    title = R.string.generic_something_went_wrong_error,
                                    message = result.response.message
                                )
                            )
                        )
                    else
                        showGenericErrorAlert { closeNavigation.postValue(Event(Unit)) }
                } else showCardAddedPopUp()
            }

            is ResultWrapper.Error -> {
                showGenericErrorAlert { closeNavigation.postValue(Event(Unit)) }
            }
            else -> {}
        }
    }

    /**
     * Public, so callers outside this flow can show the same confirmation. Its button closes
     * navigation.
     */
    fun showCardAddedPopUp() {
        alertDialog.postValue(
            Event(
                Alert.Animated(
                    title = R.string.add_payment_method_success_title,
                    message = R.string.add_payment_method_success_message,
                    animationResource = R.raw.confirm_dark,
                    buttonText = R.string.generic_close,
                    buttonClick = { closeNavigation.postValue(Event(Unit)) },
                )
            )
        )
    }


    /**
     * Confirms a payment pre-authorization with the server. Only on "ok" is preAuthAmount written
     * to the card mode and proceedToConnection called. Both failure cases use
     * showGenericErrorAlert without a callback, so unlike the add-card finalization they do not
     * close navigation.
     */
    private suspend fun finalizeConnectionPreAuth(
        codTrans: String,
        preAuthAmount: BigDecimal,
        vm: VendingMachine,
        modeSelected: CreditCardMode
    ) {
        showLoading.postValue(Event(true))
        val result = wrapApiCall { repository.connectionPreAuthFinalize(codTrans) }
        showLoading.postValue(Event(false))
        when (result) {
            is ResultWrapper.Success -> {
                if (!result.response.result.equals("ok", true)) {
                    if (result.response.message != null)
                        alertDialog.postValue(
                            Event(
                                Alert.SimpleWithMessage(
                                    title = R.string.generic_something_went_wrong_error,
                                    message = result.response.message
                                )
                            )
                        )
                    else
                        showGenericErrorAlert()
                } else {
                    modeSelected.preAuthAmount = preAuthAmount
                    proceedToConnection(vm, modeSelected)
                }
            }

            is ResultWrapper.Error -> {
                showGenericErrorAlert()
            }
            else -> {}
        }
    }

    /**
     * Loads the wallet for the brand and machine name, saves its privacy data and the wallet for
     * the current user id, and then reports through onSuccess. When offline, onSuccess is not
     * called. The retry button relaunches this method in viewModelScope.
     */
    suspend fun fetchWallet(walletBrand: String?, bleName: String?, onSuccess: (success: Boolean, wallet: UserWallet?) -> Unit) {
        // Offline, only the retry alert is posted. The caller hears nothing until a retry
        // finishes.
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            alertDialog.postValue(
                Event(
                    Alert.Fullscreen(
                        title = R.string.generic_something_went_wrong_error,
                        message = R.string.generic_error_retry_no_connection,
                        primaryButtonText = R.string.retry,
                        primaryButtonCallback = {
                            viewModelScope.launch {
                                fetchWallet(
                                    walletBrand,
                                    bleName,
                                    onSuccess
                                )
                            }
                        },
                        secondButtonText = R.string.generic_close,
                        secondButtonCallback = {
                            closeNavigation.postValue(Event(Unit))
                        }
                    )
                )
            )
        } else {
            showLoading.postValue(Event(true))
            val result = repository.getWallet(walletBrand, bleName)
            showLoading.postValue(Event(false))
            when (result) {
                is ResultWrapper.Success -> {
                    // Privacy data is saved before the wallet. Both are keyed by the current user
                    // id.
                    val wallet = repository.parseWallet(result.response)
                    PrivacyAndTermsDAO.saveWalletPrivacy(listOf(wallet), UserDAO.getUserId())
                    UserWalletDAO.saveUserWalletAfterGetWallet(wallet, UserDAO.getUserId())
                    onSuccess(true, wallet)
                }

                is ResultWrapper.Error -> {
                    // On an API error the retry alert is posted and onSuccess(false, null) runs at
                    // once. A later successful retry calls the same callback again with true, so a
                    // caller can receive false and then true.
                    alertDialog.postValue(
                        Event(
                            Alert.Fullscreen(
                                title = R.string.generic_something_went_wrong_error,
                                message = R.string.generic_error_retry_no_connection,
                                primaryButtonText = R.string.retry,
                                primaryButtonCallback = {
                                    viewModelScope.launch {  fetchWallet(
                                        walletBrand,
                                        bleName,
                                        onSuccess
                                    ) }
                                },
                                secondButtonText = R.string.generic_close,
                                secondButtonCallback = {
                                    closeNavigation.postValue(Event(Unit))
                                }
                            )
                        )
                    )
                    onSuccess(false, null)
                }

                else -> {
                    // Wrapper kinds other than Success and Error report failure without any alert.
                    onSuccess(false, null)
                }
            }
        }
    }

    /**
     * Same flow as fetchWallet, but the callback receives only the success flag and not the parsed
     * wallet.
     */
    suspend fun getWallet(walletBrand: String?, bleName: String?, onSuccess: (success: Boolean) -> Unit) {
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            alertDialog.postValue(
                Event(
                    Alert.Fullscreen(
                        title = R.string.generic_something_went_wrong_error,
                        message = R.string.generic_error_retry_no_connection,
                        primaryButtonText = R.string.retry,
                        primaryButtonCallback = {
                            viewModelScope.launch {
                                getWallet(
                                    walletBrand,
                                    bleName,
                                    onSuccess
                                )
                            }
                        },
                        secondButtonText = R.string.generic_close,
                        secondButtonCallback = {
                            closeNavigation.postValue(Event(Unit))
                        }
                    )
                )
            )
        } else {
            showLoading.postValue(Event(true))
            val result = repository.getWallet(walletBrand, bleName)
            showLoading.postValue(Event(false))
            when (result) {
                is ResultWrapper.Success -> {
                    val wallet = repository.parseWallet(result.response)
                    PrivacyAndTermsDAO.saveWalletPrivacy(listOf(wallet), UserDAO.getUserId())
                    UserWalletDAO.saveUserWalletAfterGetWallet(wallet, UserDAO.getUserId())
                    onSuccess(true)
                }

                is ResultWrapper.Error -> {
                    // As in fetchWallet, failure is reported at once, and a successful retry calls
                    // onSuccess again with true.
                    alertDialog.postValue(
                        Event(
                            Alert.Fullscreen(
                                title = R.string.generic_something_went_wrong_error,
                                message = R.string.generic_error_retry_no_connection,
                                primaryButtonText = R.string.retry,
                                primaryButtonCallback = {
                                    viewModelScope.launch {
                                        getWallet(
                                            walletBrand,
                                            bleName,
                                            onSuccess
                                        )
                                    }
                                },
                                secondButtonText = R.string.generic_close,
                                secondButtonCallback = {
                                    closeNavigation.postValue(Event(Unit))
                                }
                            )
                        )
                    )
                    onSuccess(false)
                }

                else -> {
                    onSuccess(false)
                }
            }
        }
    }

    /**
     * Only hides the sheet. No mode is chosen and navigation stays open.
     */
    fun notNowClicked() {
        modeBottomSheetVisible.postValue(false)
    }

    /**
     * Computed again on every read from a new Realm instance. It is true only when a current
     * wallet exists and its reservation mode is neither null, nor empty, nor equal to DISABLED's
     * toString. For example, a null wallet or a mode of "DISABLED" gives false, and any other
     * non-empty mode gives true.
     */
    val walletHasFridgeReservation: Boolean
        get() {
            Realm.getDefaultInstance().use { realm ->
                val wallet = UserWalletDAO.getCurrentWallet(realm)
                return (wallet != null
                        && !wallet.walletFridgeReservationMode
                    .isNullOrEmpty()
                        && wallet.walletFridgeReservationMode != FridgeReservationMode.DISABLED.toString())
            }
        }

    /**
     * These values are compared with repository.connectionProtocol in selectVmModeAndProceed. A
     * protocol matching none of them stops the flow after the mode has been logged.
     */
    companion object {
        const val CONNECTION_PROTOCOL_BLE = "BLE"
        const val CONNECTION_PROTOCOL_QR_BACKUP = "QR_BACKUP"
        const val CONNECTION_PROTOCOL_QR = "QR"
    }
}
