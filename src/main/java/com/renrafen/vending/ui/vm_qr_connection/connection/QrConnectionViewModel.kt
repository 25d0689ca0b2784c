/*
 * Runs a vending machine connection screen: it asks the server to open a connection, polls the
 * connection status, and turns each status into LiveData values that the view binds to. Machine
 * and mode data come from ScanQrCodeUtils on the QR path, or from the ConnectionUtils singleton
 * when ConnectionUtils.bleConnectionKo is exactly true, and each dispatching method checks that
 * flag the same way. Control starts in init, which either calls makeConnection or goes straight to
 * poll; poll loops over checkConnection, which drives updateState, until a status other than
 * connected, connecting or unlocked arrives. The polling loop and the user-driven disconnect share
 * currentState and disconnectRequested. A DISCONNECTED status leads through
 * checkMultiVendAndDisconnect to a purchase-list lookup that ends on a receipt or a plain close.
 */
package com.renrafen.vending.ui.vm_qr_connection.connection

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.renrafen.vending.R
import com.renrafen.vending.SmartVendingApplication
import com.renrafen.vending.model.CreditCardMode
import com.renrafen.vending.model.FreeMode
import com.renrafen.vending.model.FreeRecycleMode
import com.renrafen.vending.model.FreeVendMode
import com.renrafen.vending.model.FreeVendMultiTypeMode
import com.renrafen.vending.model.FreeVendWelfareCredit
import com.renrafen.vending.model.FreeVendWelfareMode
import com.renrafen.vending.model.NegCreditMode
import com.renrafen.vending.model.NegCreditNDispMode
import com.renrafen.vending.model.ReceiptItem
import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.model.VmWayToUse
import com.renrafen.vending.model.WalletMode
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.persistence.realm.RealmManager
import com.renrafen.vending.repository.BaseConnectionRepository
import com.renrafen.vending.repository.ConnectionRepository
import com.renrafen.vending.ui.base.BaseViewModel
import com.renrafen.vending.ui.base.ConnectionUtils
import com.renrafen.vending.ui.connection.vm_connection.model.ReceiptModel
import com.renrafen.vending.ui.scan_vending_point.scan_qrcode.ScanQrCodeUtils
import com.renrafen.vending.ui.survey.model.SurveyUtils
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.ui.vm_qr_connection.CheckConnectionStatus
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.NetworkConnectionMonitor
import com.renrafen.vending.util.toFormattedAmount
import com.renrafen.vending.util.VmUtil
import com.renrafen.vending.util.logger.EventsLog
import com.renrafen.vending.util.logger.LoggableEvents
import com.renrafen.vending.util.logger.logdatamodel.AutomaticDisconnectionLog
import com.renrafen.vending.util.logger.logdatamodel.EndConnectionData
import com.renrafen.vending.util.logger.logdatamodel.QrConnectionBackupEndData
import com.renrafen.vending.util.network.SmartVendingClient
import com.renrafen.vending.util.network.models.ResultWrapper
import com.renrafen.vending.util.network.models.StartConnectionResponse
import com.renrafen.vending.util.network.models.WalletConnection
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.math.BigDecimal
import javax.inject.Inject

/**
 * Hilt builds this with the connection repository, the scanned-code state holder and the survey
 * helper. init starts network work at once, so the scanned-code state must already be filled when
 * the view model is created, and so must ConnectionUtils on the bleConnectionKo path.
 */
@HiltViewModel
class QrConnectionViewModel @Inject constructor(
    val repository: ConnectionRepository,
    val utils:ScanQrCodeUtils,
    var surveyUtils: SurveyUtils

): BaseViewModel() {

    //region UI data bindings

    val animationRepeat: MutableLiveData<Int> by lazy{ MutableLiveData<Int>() }
    /**
     * Playback speed for animationRaw: updateState posts 1.0 while connecting and 2.0 for the
     * one-shot success and failure animations.
     */
    val animationSpeed: MutableLiveData<Float> by lazy{ MutableLiveData<Float>() }
    /**
     * Raw resource of the status animation, changed only by updateState. States that map it to
     * null, such as Unlocked, leave the last posted animation in place.
     */
    val animationRaw: MutableLiveData<Int> by lazy{ MutableLiveData<Int>() }
    /**
     * String resource of the connection status text. It is posted for connecting, connected and
     * both failure states, but not for Unlocked.
     */
    val statusText: MutableLiveData<Int> by lazy{ MutableLiveData<Int>() }
    /**
     * Posted only by the failure branch of updateState: true for ErrorOnConnection, false for
     * Disconnected. The connecting and connected branches leave it untouched.
     */
    val closeVisible: MutableLiveData<Boolean> by lazy{ MutableLiveData<Boolean>() }
    /**
     * True only in the Connected state on a machine whose vmType is not 8. It is false while
     * connecting and after any failure.
     */
    val disconnectVisible: MutableLiveData<Boolean> by lazy{ MutableLiveData<Boolean>() }
    /**
     * Card opacity: 0.45 while connecting and after failures, 1.0 once connected. Unlocked leaves
     * it unchanged.
     */
    val cardAlpha: MutableLiveData<Float> by lazy{ MutableLiveData<Float>() }
    val selectNewVmVisible: MutableLiveData<Boolean>by lazy { MutableLiveData<Boolean>() }
    val retryVisible: MutableLiveData<Boolean>by lazy{ MutableLiveData<Boolean>() }
    /**
     * Pair of the header color of the state being left and the color of the new state. The first
     * value is null when the previous state has no color (Unlocked, ErrorOnConnection or any other
     * status), so the view receives both ends of each change.
     */
    val cardHeaderBackground: MutableLiveData<Pair<Int?, Int>> by lazy{ MutableLiveData<Pair<Int?, Int>>() }
    // header "machine data"
    val vmTypeIcon: MutableLiveData<Int> by lazy{ MutableLiveData<Int>() }
    /**
     * Carries the whole VendingMachine rather than a label string. It is posted once by the
     * initialize variants.
     */
    val vmLabel: MutableLiveData<VendingMachine> by lazy{ MutableLiveData<VendingMachine>() }

    //mode
    val modeIcon: MutableLiveData<Int> by lazy{ MutableLiveData<Int>() }
    /**
     * Set only for a CreditCardMode that has a card: a drawable resource paired with the card's
     * icon URL.
     */
    val modeRemoteIcon: MutableLiveData<Pair<Int,String>?> by lazy{ MutableLiveData<Pair<Int,String>?>() }
    /**
     * Literal label text: the card number for credit card mode, or the mode title for modes
     * without a fixed resource. Wallet and negative-credit modes post modeLabelRes instead, so
     * each mode posts only one of the two.
     */
    val modeLabel: MutableLiveData<String?> by lazy{ MutableLiveData<String?>() }
    val modeLabelRes: MutableLiveData<Int?> by lazy{ MutableLiveData<Int?>() }

    //free vend
    val freeVendIcon: MutableLiveData<Int> by lazy{ MutableLiveData<Int>() }
    /**
     * First set from the mode type during initialization. It is then overwritten by the free-use
     * count checks in refreshCreditAndFreeUse and onUiUpdate. With postValue, the last value
     * posted before the main thread runs is the one observers get.
     */
    val freeVendVisible: MutableLiveData<Boolean> by lazy{ MutableLiveData<Boolean>() }

    /**
     * List built by repository.getWaysToUse from the machine and the chosen mode, posted once
     * during initialization.
     */
    val waysToUse: MutableLiveData<List<VmWayToUse>> by lazy{ MutableLiveData<List<VmWayToUse>>() }
    /**
     * Formatted credit text. It comes from the stored Realm wallet at initialization, then from
     * the live wallet in each CONNECTED poll response.
     */
    val currencyCredit: MutableLiveData<String>by lazy{ MutableLiveData<String>() }

    //micro market unlocked visibility
    val currencyCreditHide: MutableLiveData<Event<Unit>>by lazy { MutableLiveData<Event<Unit>>() }

    //welfare free use label
    val freeVendLabel: MutableLiveData<Int> by lazy{ MutableLiveData<Int>() }

    //welfare wallet credit
    val freeVendWalletCreditLabel: MutableLiveData<Double> by lazy{ MutableLiveData<Double>() }

    //pre auth amount
    val preAuthAmount: MutableLiveData<String>by lazy { MutableLiveData<String>() }

    //error dialog
    val errorDialog: MutableLiveData<Event<Pair<String?, String?>>> by lazy { MutableLiveData<Event<Pair<String?, String?>>>() }
    //micro market data bindings
    val fridgeAlertVisibile: MutableLiveData<Boolean> by lazy{ MutableLiveData<Boolean>() }
    /**
     * True only while Connecting on a machine whose vmType is 8; every other state posts false or
     * leaves it.
     */
    val unlockAnimationVisibile: MutableLiveData<Boolean> by lazy{ MutableLiveData<Boolean>() }
    /**
     * Follows unlockAnimationVisibile while connecting; the Unlocked, Connected and failure states
     * all turn it off.
     */
    val startUnlockSpinner: MutableLiveData<Boolean> by lazy{ MutableLiveData<Boolean>() }
    /**
     * Only the Unlocked state posts true; the connecting, connected and failure branches post
     * false.
     */
    val successAnimationVisible: MutableLiveData<Boolean> by lazy{ MutableLiveData<Boolean>() }
    /**
     * Posted on Unlocked with the unlocked title resource and the machine's nameToShow, which may
     * be null if parsedVm is null.
     */
    val titleSerialText: MutableLiveData<Pair<Int, String?>> by lazy{ MutableLiveData<Pair<Int, String?>>() }
    /**
     * Posted only by the Unlocked branch, and always as true.
     */
    val descriptionVisible: MutableLiveData<Boolean> by lazy{ MutableLiveData<Boolean>() }

    //endregion UI data bindings

    //region UI Event stream

    //navigation
    val closeNavigation: MutableLiveData<Event<Unit>> by lazy{ MutableLiveData<Event<Unit>>() }
    /**
     * Fired after the disconnect flow when the purchase list holds at least one item. Otherwise
     * closeNavigation fires instead.
     */
    val receiptNavigation: MutableLiveData<Event<ReceiptModel>> by lazy{ MutableLiveData<Event<ReceiptModel>>() }

    //micro market
    val paneProductList: MutableLiveData<Event<Pair<StartConnectionResponse, () -> Unit>>> by lazy { MutableLiveData<Event<Pair<StartConnectionResponse, () -> Unit>>>() }

    //endregion UI Event stream

    //region Global Variables
    private var currentState: CheckConnectionStatus = CheckConnectionStatus.Disconnected
    /**
     * Set to true when the user confirms the disconnect dialog. When a later poll reports
     * DISCONNECTED, checkConnection reads this flag and does not launch a second disconnect call.
     */
    private var disconnectRequested = false

    //endregion Global Variables

    //region Initialization

    init {
        //check if the vm use nfc cards
        if (utils.startConnectionResponse?.isNfcCardRequired == true){
            // When the start response says an NFC card is required, no makeConnection request is
            // sent; polling starts at once.
            viewModelScope.launch {
                // start polling immediately
                poll()
            }
        }else if(ConnectionUtils.bleConnectionKo==true){
          // bleConnectionKo path: opens the connection with bleFailed = true from ConnectionUtils
          // data, and polls only if the server answers "ok".
          viewModelScope.launch {
              makeConnectionForBleKO()
          }
        }else {

            viewModelScope.launch {
                // With neither modeSize nor vmMode set there is nothing to connect with, so a
                // full-screen generic error is shown with an empty callback.
                if (utils.modeSize != null || utils.vmMode != null)
                    when {
                        // A single wallet mode skips makeConnection and polls directly. For
                        // example, modeSize 2 with a WalletMode falls through to makeConnection
                        // instead.
                        utils.modeSize == 1 && utils.vmMode is WalletMode -> {
                            poll()
                        }

                        // Credit card mode polls directly whatever the number of modes.
                        utils.vmMode is CreditCardMode -> {
                            poll()
                        }

                        // A single mode with activeSessionData from the start response resumes by
                        // polling. Every other combination first calls makeConnection.
                        utils.modeSize == 1 && utils.startConnectionResponse?.activeSessionData != null -> {
                            poll()
                        }

                        else -> makeConnection()
                    }
                else
                    showGenericErrorFullScreen {

                    }
            }
        }
    }

    /**
     * Only an explicit true takes the bleConnectionKo path; null takes the QR path, as in init.
     */
    fun initialize(){
        if(ConnectionUtils.bleConnectionKo!=true)
             initializeForQrConnection()
        else
          initlizeForBleConnectionKO()
    }

    /**
     * Reads the machine and mode from ConnectionUtils with !!, so parsedVm and vendModeSelected
     * must be set before this runs, or a NullPointerException is thrown. It posts the same
     * bindings as initializeForQrConnection.
     */
    private fun initlizeForBleConnectionKO(){
        vmTypeIcon.postValue(VmUtil.getNewVmIconWhite(ConnectionUtils.parsedVm!!.vmType))
        vmLabel.postValue(ConnectionUtils.parsedVm!!)
        val vendModeSelected=ConnectionUtils.vendModeSelected!!
        when {
            // A CreditCardMode whose creditCard is null fails this check and falls to the else
            // branch, which labels it with the mode title.
            vendModeSelected is CreditCardMode && vendModeSelected.creditCard != null -> {
                vendModeSelected.creditCard?.let {
                    modeRemoteIcon.postValue(R.drawable.arg_option_card to (it.cardIconUrl))
                    modeLabel.postValue(it.cardNumber)
                }
            }
            // Wallet and both negative-credit modes use fixed string resources rather than the
            // mode title.
            vendModeSelected is WalletMode -> {
                modeLabelRes.postValue(R.string.mode_wallet_title)
                modeIcon.postValue(vendModeSelected.icon)
            }
            vendModeSelected is NegCreditNDispMode -> {
                modeLabelRes.postValue(R.string.credit_recharge)
                modeIcon.postValue(vendModeSelected.icon)
            }
            vendModeSelected is NegCreditMode -> {
                modeLabelRes.postValue(R.string.credit_recharge)
                modeIcon.postValue(vendModeSelected.icon)
            }
            else -> {
                modeLabel.postValue(vendModeSelected.title)
                modeIcon.postValue(vendModeSelected.icon)
            }
        }

        // Gift icon for both free-vend modes, bottle icon for free recycle; other modes hide the
        // free-vend badge. FreeVendWelfareMode and FreeVendWelfareCredit are hidden here, and
        // refreshCreditAndFreeUse decides for them next.
        if (vendModeSelected is FreeVendMultiTypeMode) {
            freeVendIcon.postValue(R.drawable.arg_option_gift)
            freeVendVisible.postValue(true)
        }else if (vendModeSelected is FreeVendMode) {
            freeVendIcon.postValue(R.drawable.arg_option_gift)
            freeVendVisible.postValue(true)
        } else if (vendModeSelected is FreeRecycleMode) {
            freeVendIcon.postValue(R.drawable.arg_bottle_icon)
            freeVendVisible.postValue(true)
        } else {
            freeVendVisible.postValue(false)
        }
        // Runs after the mode-type visibility posts above, so its freeUse > 0 check overrides them
        // for free modes. For example, a FreeVendMode with freeUse 0 ends hidden.
        refreshCreditAndFreeUse()
        waysToUse.postValue(repository.getWaysToUse(ConnectionUtils.parsedVm!!,vendModeSelected))
    }

    /**
     * QR-path twin of initlizeForBleConnectionKO. It reads parsedVm and vmMode from utils with !!,
     * so both must be set before this runs.
     */
    private fun initializeForQrConnection(){
        vmTypeIcon.postValue(VmUtil.getNewVmIconWhite(utils.parsedVm!!.vmType))
        vmLabel.postValue(utils.parsedVm!!)
        val vmMode=utils.vmMode!!
        when {
            vmMode is CreditCardMode && vmMode.creditCard != null -> {
                vmMode.creditCard?.let {
                    modeRemoteIcon.postValue(R.drawable.arg_option_card to (it.cardIconUrl))
                    modeLabel.postValue(it.cardNumber)
                }
            }
            vmMode is WalletMode -> {
                modeLabelRes.postValue(R.string.mode_wallet_title)
                modeIcon.postValue(vmMode.icon)
            }
            vmMode is NegCreditNDispMode -> {
                modeLabelRes.postValue(R.string.credit_recharge)
                modeIcon.postValue(vmMode.icon)
            }
            vmMode is NegCreditMode -> {
                modeLabelRes.postValue(R.string.credit_recharge)
                modeIcon.postValue(vmMode.icon)
            }
            else -> {
                modeLabel.postValue(vmMode.title)
                modeIcon.postValue(vmMode.icon)
            }
        }

        if (vmMode is FreeVendMultiTypeMode) {
            freeVendIcon.postValue(R.drawable.arg_option_gift)
            freeVendVisible.postValue(true)
        }else if (vmMode is FreeVendMode) {
            freeVendIcon.postValue(R.drawable.arg_option_gift)
            freeVendVisible.postValue(true)
        } else if (vmMode is FreeRecycleMode) {
            freeVendIcon.postValue(R.drawable.arg_bottle_icon)
            freeVendVisible.postValue(true)
        } else {
            freeVendVisible.postValue(false)
        }
        refreshCreditAndFreeUse()
        waysToUse.postValue(repository.getWaysToUse(utils.parsedVm!!,vmMode))
    }
    //endregion Initialization

    //region Connection
    private suspend fun poll() {
        // Launches a child coroutine and returns at once, so callers such as makeConnection do not
        // suspend for the whole polling session. The loop runs in viewModelScope and stops when
        // the view model is cleared.
        viewModelScope.launch{
            // Check the connection status
            var checkConnectionStatus = checkConnection()

            // Each pass waits for the server-given period and then checks again. For example,
            // Connected with nextCallPeriod 3000 waits 3000 ms before the next check.
            // ErrorOnConnection or Disconnected yields no period, so the loop breaks without
            // waiting.
            while (true) {
                // Calculate the next call period
                val nextCallPeriod: Long? = when (checkConnectionStatus) {
                    is CheckConnectionStatus.Connected -> checkConnectionStatus.nextCallPeriod
                    is CheckConnectionStatus.Connecting -> checkConnectionStatus.nextCallPeriod
                    is CheckConnectionStatus.Unlocked -> checkConnectionStatus.nextCallPeriod
                    // in case of disconnection error and undefined connectionStatus response
                    else -> null
                }

                // A missing nextCallPeriod becomes 0 in checkConnection, and delay(0) returns at
                // once, so such responses are polled again immediately.
                nextCallPeriod?.let { delay(it) }

                // Re-check the connection status only for connected, connecting and unlocked statuses
                when (checkConnectionStatus) {
                    is CheckConnectionStatus.Connected,
                    is CheckConnectionStatus.Connecting,
                    is CheckConnectionStatus.Unlocked -> {
                        // Poll again
                        checkConnectionStatus = checkConnection()
                    }

                    else -> {
                        // Exit the loop if any of the other statuses are returned
                        break
                    }
                }
            }
        }
    }

    /**
     * Same flow as makeConnection, but the token, vend mode and custom-price flag come from
     * ConnectionUtils, and bleFailed = true is sent with the address parsed from the scanned code.
     */
    private suspend fun makeConnectionForBleKO(){
        // The brand prefix parsed from the scanned code is looked up in Realm; use closes the
        // Realm instance after the lookup.
        val walletBrandFromPrefix = Realm.getDefaultInstance().use { realm ->
            RealmManager.getWalletBrandFromPrefix(
                FormatUtil.getBrandFromServicesBarcode(utils?.scannedQrCode),
                realm
            )
        }
        var currentWalletBrand= UserWalletDAO.getCurrentWalletBrand()
        // A non-empty brand from the scanned code replaces the stored current brand. For example,
        // a lookup giving "X" while the stored brand is "Y" sends "X". A null or empty lookup
        // keeps the stored brand.
        if ((walletBrandFromPrefix.isNullOrEmpty().not() || walletBrandFromPrefix.isNullOrBlank().not()) && walletBrandFromPrefix != currentWalletBrand) {
            currentWalletBrand = walletBrandFromPrefix
        }
        // The injected repository must be a BaseConnectionRepository, or this cast throws
        // ClassCastException. A null session token is sent as 0 and a null custom-price flag as
        // false.
        val makeConnectionResult = wrapApiCall {
            (repository as BaseConnectionRepository).makeConnection(
                sessionToken = ConnectionUtils.sessionToken ?: 0,
                vendMode = ConnectionUtils.parseVendMode(ConnectionUtils.vendModeSelected,ConnectionUtils.startConnectionResponse),
                toUseCustomPrices = ConnectionUtils.toUseCustomPrice ?: false,
                bleFailed = true,
                bleAddress=utils?.bleAddressFromScannedQrCode,
                scannedWalletBrand = currentWalletBrand
            )
        }
        // A transport error shows the generic alert and never polls. A success whose result is not
        // "ok" shows the server message and error code. Only "ok" starts polling.
        when (makeConnectionResult) {
            is ResultWrapper.Error -> {
                showGenericErrorAlert { }
            }

            is ResultWrapper.Success -> {
                makeConnectionResult.response.let {
                    if (it.result != "ok") {
                        errorDialog.postValue(Event(it.message to it.errorCode))
                    } else {
                        poll()
                    }
                }
            }

            else -> {}
        }
    }

    /**
     * Asks the server to open the connection from the scanned-code state, then polls on "ok".
     * Unlike the bleConnectionKo variant, no bleFailed argument is passed.
     */
    private suspend fun makeConnection(){
        val walletBrandFromPrefix = Realm.getDefaultInstance().use { realm ->
            RealmManager.getWalletBrandFromPrefix(
                FormatUtil.getBrandFromServicesBarcode(utils?.scannedQrCode),
                realm
            )
        }
        var currentWalletBrand= UserWalletDAO.getCurrentWalletBrand()
        if ((walletBrandFromPrefix.isNullOrEmpty().not() || walletBrandFromPrefix.isNullOrBlank().not()) && walletBrandFromPrefix != currentWalletBrand) {
            currentWalletBrand = walletBrandFromPrefix
        }
        // The address parsed from the scanned code wins. utils.bleAddress is used only when that
        // parsed address is null or blank.
        val makeConnectionResult = wrapApiCall {
            (repository as BaseConnectionRepository).makeConnection(
                sessionToken = utils?.sessionToken ?: 0,
                vendMode = utils?.parseVendMode(),
                toUseCustomPrices = utils?.toUseCustomPrice ?: false,
                bleAddress=if(utils?.bleAddressFromScannedQrCode.isNullOrBlank()) utils?.bleAddress else utils?.bleAddressFromScannedQrCode,
                scannedWalletBrand = currentWalletBrand
            )
        }
        when (makeConnectionResult) {
            is ResultWrapper.Error -> {
                showGenericErrorAlert { }
            }

            is ResultWrapper.Success -> {
                makeConnectionResult.response.let {
                    if (it.result != "ok") {
                        errorDialog.postValue(Event(it.message to it.errorCode))
                    } else {
                        poll()
                    }
                }
            }

            else -> {}
        }
    }

    /**
     * Performs one status round trip, posts the matching UI state through updateState, and returns
     * a status carrying nextCallPeriod for poll. Any error, unknown status or non-"ok" result
     * becomes ErrorOnConnection, which ends polling.
     */
    private suspend fun checkConnection(): CheckConnectionStatus {
        // With no stored address, the address is parsed from the scanned QR code, then from the
        // first element of scannedQrCodeFromTap. Otherwise the stored address is cleaned. The
        // result may be null if neither code holds an address.
        val bleCleanedAddress = if (utils.bleAddress.isNullOrEmpty())
            FormatUtil.getBleAddressFromQr(utils.scannedQrCode) ?: FormatUtil.getBleAddressFromQr(utils.scannedQrCodeFromTap?.first)
        else FormatUtil.cleanMacAddress(utils.bleAddress)
        val walletBrandFromPrefix = Realm.getDefaultInstance().use { realm ->
            RealmManager.getWalletBrandFromPrefix(
                FormatUtil.getBrandFromServicesBarcode(utils?.scannedQrCode),
                realm
            )
        }
        var currentWalletBrand= UserWalletDAO.getCurrentWalletBrand()
        if ((walletBrandFromPrefix.isNullOrEmpty().not() || walletBrandFromPrefix.isNullOrBlank().not()) && walletBrandFromPrefix != currentWalletBrand) {
            currentWalletBrand = walletBrandFromPrefix
        }
        // Only the session token source depends on bleConnectionKo; both branches send the same
        // address and brand. A null token is sent as 0.
        val checkConnectionResult = wrapApiCall {
            if(ConnectionUtils.bleConnectionKo==true)
                repository.checkConnection(sessionToken = ConnectionUtils.sessionToken ?: 0, bleAddress = bleCleanedAddress, scannedWalletBrand = currentWalletBrand)
            else
                repository.checkConnection(sessionToken = utils?.sessionToken ?: 0, bleAddress = bleCleanedAddress, scannedWalletBrand = currentWalletBrand)

        }
        when (checkConnectionResult) {
            is ResultWrapper.Error -> {
                updateState(CheckConnectionStatus.ErrorOnConnection)
                return CheckConnectionStatus.ErrorOnConnection
            }

            is ResultWrapper.Success -> {
                // A null connectionStatus, or a string not matched below, skips the when and
                // reaches the ErrorOnConnection return after it.
                if (checkConnectionResult.response.result == "ok") {
                    checkConnectionResult.response.connectionStatus?.let {
                        when (it) {
                            "CONNECTED" -> {
                                updateState(CheckConnectionStatus.Connected())
                                // When the response carries a wallet, it updates the credit and
                                // free-use bindings. It is also kept in utils.walletResponse,
                                // which the DISCONNECTED branch uses when its own response has no
                                // wallet.
                                checkConnectionResult.response.wallet?.let { wallet ->
                                    onUiUpdate(wallet, checkConnectionResult.response.welfareServiceRemainingValue)
                                    utils?.walletResponse = checkConnectionResult.response.wallet
                                }
                                // The returned status carries the server period, defaulting to 0,
                                // which drives the delay in poll.
                                return CheckConnectionStatus.Connected(checkConnectionResult.response.nextCallPeriod ?: 0)
                            }

                            "CONNECTING" -> {
                                updateState(CheckConnectionStatus.Connecting())
                                return CheckConnectionStatus.Connecting(checkConnectionResult.response.nextCallPeriod ?: 0)
                            }

                            "UNLOCKED" -> {
                                updateState(CheckConnectionStatus.Unlocked())
                                return CheckConnectionStatus.Unlocked(checkConnectionResult.response.nextCallPeriod ?: 0)
                            }

                            "DISCONNECTED" -> {
                                // Unless the user already confirmed a disconnect, endConnection is
                                // launched in its own coroutine, so this status check does not
                                // wait for it.
                                if (!disconnectRequested) viewModelScope.launch { disconnect() }
                                (
                                        checkConnectionResult.response.wallet?.let {
                                            // Copies the final wallet from this response into the
                                            // stored current wallet inside a Realm transaction. A
                                            // null credit is stored as zero, each null counter as
                                            // 0, and the update time is set to now.
                                            // walletFreeVendNoFood fills walletFreeVendNonFood.
                                            Realm.getDefaultInstance().use { realm ->
                                                val currentWallet = UserWalletDAO.getCurrentWallet(realm)
                                                realm.executeTransaction { realm ->
                                                    currentWallet.let { entity ->
                                                        entity.apply {
                                                            walletCredit =
                                                                BigDecimal(it.walletCredit?.toString() ?: BigDecimal.ZERO.toString())
                                                            walletFreeVend = it.walletFreeVend ?: 0
                                                            walletFreeVendCold = it.walletFreeVendCold ?: 0
                                                            walletFreeVendMixed = it.walletFreeVendMixed ?: 0
                                                            walletFreeVendNonFood = it.walletFreeVendNoFood ?: 0
                                                            walletFreeVendSnack = it.walletFreeVendSnack ?: 0
                                                            walletFreeRecycle = it.walletFreeRecycle ?: 0
                                                            walletLastUpdate = System.currentTimeMillis()
                                                        }.let {
                                                            realm.copyToRealm(it)
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    ) ?: (
                                        utils?.walletResponse?.let {
                                            // This fallback runs only when the response has no
                                            // wallet, because the first branch returns a non-null
                                            // Unit otherwise. It stores the last wallet seen in a
                                            // CONNECTED poll. If neither wallet exists, nothing is
                                            // written.
                                            Realm.getDefaultInstance().use { realm ->
                                                val currentWallet = UserWalletDAO.getCurrentWallet(realm)
                                                realm.executeTransaction { realm ->
                                                    currentWallet.let { entity ->
                                                        entity.apply {
                                                            walletCredit =
                                                                BigDecimal(it.walletCredit?.toString() ?: BigDecimal.ZERO.toString())
                                                            walletFreeVend = it.walletFreeVend ?: 0
                                                            walletFreeVendCold = it.walletFreeVendCold ?: 0
                                                            walletFreeVendMixed = it.walletFreeVendMixed ?: 0
                                                            walletFreeVendNonFood = it.walletFreeVendNoFood ?: 0
                                                            walletFreeVendSnack = it.walletFreeVendSnack ?: 0
                                                            walletFreeRecycle = it.walletFreeRecycle ?: 0
                                                            walletLastUpdate = System.currentTimeMillis()
                                                        }.let {
                                                            realm.copyToRealm(it)
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        )
                                updateState(CheckConnectionStatus.Disconnected)
                                // With a server message, an alert shows it and its close button
                                // runs checkMultiVendAndDisconnect. Without a message, that step
                                // runs at once.
                                if (checkConnectionResult.response.message != null) {
                                    alertDialog.postValue(
                                        Event(
                                            Alert.SimpleWithMessage(
                                                R.string.connect_vm_state_not_connected,
                                                checkConnectionResult.response.message,
                                                R.string.generic_close,
                                                positiveButtonFunction = { checkMultiVendAndDisconnect() }
                                            )
                                        )
                                    )
                                } else {
                                    checkMultiVendAndDisconnect()
                                }
                                updateState(CheckConnectionStatus.Disconnected)
                                // Returning Disconnected makes poll leave its loop.
                                return CheckConnectionStatus.Disconnected
                            }
                        }
                    }
                    // Reached when result is "ok" but connectionStatus is null or not one of the
                    // four handled strings.
                    updateState(CheckConnectionStatus.ErrorOnConnection)
                    return CheckConnectionStatus.ErrorOnConnection
                } else {
                    updateState(CheckConnectionStatus.ErrorOnConnection)
                    return CheckConnectionStatus.ErrorOnConnection
                }
            }

            else -> {}
        }
        // Reached only for ResultWrapper kinds other than Error and Success.
        updateState(CheckConnectionStatus.ErrorOnConnection)
        return CheckConnectionStatus.ErrorOnConnection
    }

    /**
     * Updates credit and free-use bindings from the live wallet of a CONNECTED poll. Its decisions
     * match refreshCreditAndFreeUse, but it uses the server counters instead of the stored mode
     * data.
     */
    private fun onUiUpdate(wallet: WalletConnection, welfareServiceRemainingValue: Double?) {
        // compareTo ignores scale, so a credit of 0.00 counts as zero. A null walletCredit makes
        // the comparison null, which also counts as non-zero here. Non-zero credit on vmType 8
        // only hides the credit; otherwise the formatted amount is shown.
        if (wallet.walletCredit?.toString()?.toBigDecimal()?.compareTo(BigDecimal.ZERO) != 0)
            if (utils?.parsedVm?.vmType == 8)
                currencyCreditHide.postValue(Event(Unit))
            else
                currencyCredit.postValue(wallet.walletCredit?.let { it.toString().toBigDecimal().toFormattedAmount() })
        else
            if (ConnectionUtils.bleConnectionKo == true) {
                if (ConnectionUtils.vendModeSelected!! is FreeVendWelfareCredit) {
                    val creditWelfareCredit = welfareServiceRemainingValue?.toString()?.toBigDecimal()?.toFormattedAmount()
                        ?: BigDecimal(0.toDouble().toString()).toFormattedAmount()
                    currencyCredit.postValue(creditWelfareCredit)
                }
            } else {
                // Requires a non-null vmMode on the QR path; the !! throws otherwise.
                if (utils!!.vmMode!! is FreeVendWelfareCredit) {
                    val creditWelfareCredit = welfareServiceRemainingValue?.toString()?.toBigDecimal()?.toFormattedAmount()
                        ?: BigDecimal(0.toDouble().toString()).toFormattedAmount()
                    currencyCredit.postValue(creditWelfareCredit)
                }
            }
        // free uses available for the machine type
        val vmType = if (ConnectionUtils.bleConnectionKo != true) utils.parsedVm!!.vmType else ConnectionUtils.parsedVm!!.vmType
        // Picks the wallet counter that matches the machine type: 1 is walletFreeVend, 2 cold, 3
        // snack, 4 mixed, 5 no food and 6 recycle. Any other vmType, including 8, gives 0. For
        // example, vmType 2 with walletFreeVendCold 3 yields 3.
        val freeUse = when (vmType) {
            1 -> wallet.walletFreeVend ?: 0
            2 -> wallet.walletFreeVendCold ?: 0
            3 -> wallet.walletFreeVendSnack ?: 0
            4 -> wallet.walletFreeVendMixed ?: 0
            5 -> wallet.walletFreeVendNoFood ?: 0
            6 -> wallet.walletFreeRecycle ?: 0
            else -> 0
        }
        // Only the five free modes are handled. Non-free modes leave freeVendVisible and the
        // labels untouched.
        if (ConnectionUtils.bleConnectionKo!=true) {
            when {
                utils?.vmMode is FreeVendMultiTypeMode || utils?.vmMode is FreeVendMode || utils?.vmMode is FreeRecycleMode
                        || utils?.vmMode is FreeVendWelfareMode || utils?.vmMode is FreeVendWelfareCredit -> {
                    // The badge shows when freeUse > 0. Otherwise the welfare value decides by its
                    // integer part, so 0.5 truncates to 0 and hides the badge. With neither, the
                    // badge is hidden.
                    freeUse.let {
                        if (it > 0)
                            freeVendVisible.postValue(true)
                        else
                            welfareServiceRemainingValue?.let { freeVendVisible.postValue(it.toInt() > 0) }
                                ?: freeVendVisible.postValue(false)
                    }
                    // FreeVendWelfareMode shows the welfare value truncated to Int,
                    // FreeVendWelfareCredit shows the raw Double, and the other free modes show
                    // the counter chosen above.
                    when (utils?.vmMode!!) {
                        is FreeVendWelfareMode ->  freeVendLabel.postValue(welfareServiceRemainingValue?.toInt())
                        is FreeVendWelfareCredit ->  freeVendWalletCreditLabel.postValue(welfareServiceRemainingValue)
                        else ->  freeVendLabel.postValue(freeUse)
                    }
                }
            }

        }
        else{
            // bleConnectionKo twin of the block above, with ConnectionUtils.vendModeSelected as
            // the mode.
            when(ConnectionUtils.vendModeSelected!!){
                is FreeVendMultiTypeMode,
                is FreeVendMode,
                is FreeRecycleMode,
                is FreeVendWelfareMode,
                is FreeVendWelfareCredit ->{
                    freeUse.let {
                        if (it > 0)
                            freeVendVisible.postValue(true)
                        else
                            welfareServiceRemainingValue?.let { freeVendVisible.postValue(it.toInt() > 0) }
                                ?: freeVendVisible.postValue(false)
                    }
                    when (ConnectionUtils.vendModeSelected!!) {
                        is FreeVendWelfareMode ->  freeVendLabel.postValue(welfareServiceRemainingValue?.toInt())
                        is FreeVendWelfareCredit ->  freeVendWalletCreditLabel.postValue(welfareServiceRemainingValue)
                        else ->  freeVendLabel.postValue(freeUse)
                    }

                }
                else -> {}
            }
        }
    }

    /**
     * The single place that maps a connection status onto the card bindings. It also records
     * currentState, which backPressed reads.
     */
    private fun updateState(state: CheckConnectionStatus) {
        // When the new status equals the current one nothing is posted, so repeated polls with an
        // unchanged status do not restart animations.
        if (currentState == state) return

        // Per-state values are collected first. A null means "leave this binding as it is", since
        // only non-null values are posted at the end.
        val closeVisible: Boolean?
        val cardAlpha: Float?
        val statusTextResource: Int?
        val disconnectVisible: Boolean?
        val animationRaw: Int?
        val animationRepeat: Int?
        val animationSpeed: Float?
        val previousHeaderColor: Int?
        val headerColor: Int

        // Header color of the state being left. Unlocked and ErrorOnConnection have no entry here
        // and give null.
        when {
            currentState is CheckConnectionStatus.Connecting -> previousHeaderColor = R.color.yellow
            currentState is CheckConnectionStatus.Connected -> previousHeaderColor = R.color.green_success
            currentState is CheckConnectionStatus.Disconnected -> previousHeaderColor = R.color.red_error
            else -> previousHeaderColor = null
        }

        when (state) {
            is CheckConnectionStatus.Connecting -> {
                // While connecting, the unlock animation, spinner and fridge alert show only on
                // vmType 8 machines.
                unlockAnimationVisibile.postValue(utils.parsedVm?.vmType == 8)
                startUnlockSpinner.postValue(utils.parsedVm?.vmType == 8)
                successAnimationVisible.postValue(false)
                fridgeAlertVisibile.postValue(utils.parsedVm?.vmType == 8)
                // repeat the animation forever
                animationRepeat = -1
                animationSpeed = 1.0f
                animationRaw = R.raw.icn_loader_white
                statusTextResource = R.string.connect_vm_state_connecting
                closeVisible = null
                disconnectVisible = false
                this.selectNewVmVisible.postValue(false)
                this.retryVisible.postValue(false)
                cardAlpha = 0.45f
                headerColor = R.color.yellow
            }

            is CheckConnectionStatus.Unlocked -> {
                // Unlocked only changes these vmType-8-style bindings. Every card value below is
                // null, so the card keeps its previous look, and the header turns transparent.
                descriptionVisible.postValue(true)
                startUnlockSpinner.postValue(false)
                titleSerialText.postValue(Pair(R.string.micro_market_scan_unlocked_title, utils.parsedVm?.nameToShow))
                successAnimationVisible.postValue(true)
                animationRepeat = null
                animationSpeed = null
                animationRaw = null
                statusTextResource = null
                closeVisible = null
                disconnectVisible = null
                cardAlpha = null
                headerColor = R.color.transparent
            }

            is CheckConnectionStatus.Connected -> {
                // The success animation plays once (repeat 0) at double speed. The disconnect
                // button is hidden for vmType 8.
                fridgeAlertVisibile.postValue(utils.parsedVm?.vmType == 8)
                unlockAnimationVisibile.postValue(false)
                successAnimationVisible.postValue(false)
                startUnlockSpinner.postValue(false)
                animationRepeat = 0
                animationSpeed = 2.0f
                animationRaw = R.raw.icn_success_white
                statusTextResource = R.string.connect_vm_state_connected
                closeVisible = null
                disconnectVisible = utils.parsedVm?.vmType != 8
                this.selectNewVmVisible.postValue(false)
                this.retryVisible.postValue(false)
                cardAlpha = 1.0f
                headerColor = R.color.green_success
            }

            is CheckConnectionStatus.ErrorOnConnection, is CheckConnectionStatus.Disconnected -> {
                // Both failure states share the failure animation, text and dimmed card. The close
                // button is shown for ErrorOnConnection and hidden for Disconnected.
                animationRepeat = 0
                animationSpeed = 2.0f
                animationRaw = R.raw.icn_failed_white
                statusTextResource = R.string.connect_vm_state_not_connected
                closeVisible = state is CheckConnectionStatus.ErrorOnConnection
                disconnectVisible = false
                this.selectNewVmVisible.postValue(false)
                this.retryVisible.postValue(false)
                cardAlpha = 0.45f
                headerColor = R.color.red_error
                fridgeAlertVisibile.postValue(utils.parsedVm?.vmType == 8)
                successAnimationVisible.postValue(false)
                unlockAnimationVisibile.postValue(false)
                successAnimationVisible.postValue(false)
                startUnlockSpinner.postValue(false)
            }

            else -> {
                // Any other status subtype only resets the header to transparent and leaves the
                // other card values as they are.
                animationRepeat = null
                animationSpeed = null
                animationRaw = null
                statusTextResource = null
                closeVisible = null
                disconnectVisible = null
                cardAlpha = null
                headerColor = R.color.transparent
            }
        }

        // currentState is stored before the posts below, so a backPressed that runs meanwhile
        // already sees the new state.
        currentState = state

        animationRepeat?.let { this.animationRepeat.postValue(it) }
        animationSpeed?.let { this.animationSpeed.postValue(it) }
        animationRaw?.let { this.animationRaw.postValue(it) }
        statusTextResource?.let { this.statusText.postValue(it) }
        closeVisible?.let { this.closeVisible.postValue(it) }
        disconnectVisible?.let { this.disconnectVisible.postValue(it) }
        cardAlpha?.let { this.cardAlpha.postValue(it) }
        // The header pair is posted on every change, even when all the other values are null.
        cardHeaderBackground.postValue(previousHeaderColor to headerColor)
    }
    //endregion Connection



    //region disconnection
    fun backPressed(){
        // Outside the Connected state, back simply closes the screen. While connected it asks for
        // disconnect confirmation instead.
        if(currentState !is CheckConnectionStatus.Connected)
            closeNavigation.postValue(Event(Unit))
        else
            disconnectClicked()
    }

     /**
      * Shows the confirmation dialog. On confirm, disconnectRequested is set first, so a
      * DISCONNECTED status from the running poll does not launch a second endConnection.
      * disconnect is then launched, and the dialog is replaced by a "disconnecting" alert whose
      * buttons do nothing.
      */
     fun disconnectClicked(){
        alertDialog.postValue(
            Event(
                Alert.Animated(
                    R.string.connection_disconnect_alert_title,
                    R.string.connection_disconnect_alert_message,
                    R.raw.alert_dark,
                    R.string.connect_vm_disconnect_button,
                    {  disconnectRequested = true
                       viewModelScope.launch { disconnect() }
                       alertDialog.postValue(
                            Event(
                                Alert.Animated(
                                    R.string.empty,
                                    R.string.qr_code_disconnecting_descr,
                                    R.raw.alert_dark,
                                    R.string.empty,
                                    { },
                                    null,
                                    { })
                            )
                        )},
                    R.string.connection_disconnect_keep_connected
                )
            )
        )
    }

    /**
     * Only an explicit true takes the bleConnectionKo variant; null takes the QR path.
     */
    suspend fun disconnect(){
       if(ConnectionUtils.bleConnectionKo!=true)
           disconnectForQr()
       else
           disconnectForBleKO()
    }

    /**
     * Logs END_CONNECTION with the cleaned address, a "USER" trigger and the setting label, then
     * ends the connection for ConnectionUtils.parsedVm, which must be set. This method posts no
     * navigation; on failure it only hides the loading state.
     */
    private suspend fun disconnectForBleKO(){
        val bleAddress = FormatUtil.cleanMacAddress(ConnectionUtils.parsedVm!!.bleAddress)

        EventsLog.logEvent(
            LoggableEvents.Events.END_CONNECTION,
            EndConnectionData(
                bleAddress,
                "USER",
                logDisconnectionSetting()
            )
        )

        // Same brand choice as the connect calls: a non-empty brand from the scanned code replaces
        // the stored current brand.
        var currentWalletBrand= UserWalletDAO.getCurrentWalletBrand()

        val walletBrandFromPrefix = Realm.getDefaultInstance().use { realm ->
            RealmManager.getWalletBrandFromPrefix(
                FormatUtil.getBrandFromServicesBarcode(utils?.scannedQrCode),
                realm
            )
        }

        // prefer the wallet brand read from the scanned code
        if ((walletBrandFromPrefix.isNullOrEmpty().not() || walletBrandFromPrefix.isNullOrBlank().not()) && walletBrandFromPrefix != currentWalletBrand) {
            currentWalletBrand = walletBrandFromPrefix
        }
        // The loading indicator wraps only the endConnection call and is hidden whether the call
        // succeeds or fails.
        showLoading.postValue(Event(true))
        val disconnectionResult = repository.endConnection(
            vendingMachine = ConnectionUtils.parsedVm!!,
            scannedWalletBrand = currentWalletBrand,
        )
        showLoading.postValue(Event(false))
        //Update the survey information
        if (disconnectionResult is ResultWrapper.Success && disconnectionResult.response.surveyList != null) {
            // A successful response with a survey list passes it to SurveyUtils; with no list, the
            // surveys stay as they were.
            surveyUtils.setSurveyList(disconnectionResult.response.surveyList!!)
        }
    }
    /**
     * QR-path twin of disconnectForBleKO, using utils.parsedVm, which must be set.
     */
    private suspend fun disconnectForQr() {
        val bleAddress = FormatUtil.cleanMacAddress(utils.parsedVm!!.bleAddress)

        EventsLog.logEvent(
            LoggableEvents.Events.END_CONNECTION,
            EndConnectionData(
                bleAddress,
                "USER",
                logDisconnectionSetting()
            )
        )

        var currentWalletBrand= UserWalletDAO.getCurrentWalletBrand()

        val walletBrandFromPrefix = Realm.getDefaultInstance().use { realm ->
            RealmManager.getWalletBrandFromPrefix(
                FormatUtil.getBrandFromServicesBarcode(utils.scannedQrCode),
                realm
            )
        }

        // prefer the wallet brand read from the scanned code
        if ((walletBrandFromPrefix.isNullOrEmpty().not() || walletBrandFromPrefix.isNullOrBlank().not()) && walletBrandFromPrefix != currentWalletBrand) {
            currentWalletBrand = walletBrandFromPrefix
        }
        showLoading.postValue(Event(true))
        val disconnectionResult = repository.endConnection(
            vendingMachine = utils.parsedVm!!,
            scannedWalletBrand = currentWalletBrand,
        )
        showLoading.postValue(Event(false))
        //Update the survey information
        if (disconnectionResult is ResultWrapper.Success && disconnectionResult.response.surveyList != null) {
            surveyUtils.setSurveyList(disconnectionResult.response.surveyList!!)
        }
    }
    /**
     * Maps the stored connection setting to the label written into the END_CONNECTION log. Values
     * 0, 1 and 2 have names; any other value is logged as an empty string.
     */
    private fun logDisconnectionSetting(): String {
        return when (UserDAO.getConnectionSetting()) {
            0 -> "DISCONNECT_EVER"
            1 -> "DISCONNECT_NEVER"
            2 -> "ASK_EVERY_TIME"
            else -> ""
        }
    }

    /**
     * Runs after the server reports DISCONNECTED. Only an explicit isMultiVend == false takes the
     * single-vend branch; null or true go straight to the purchase-list step.
     */
    private fun checkMultiVendAndDisconnect(){
        // single vend: log the automatic disconnection and inform the user
        if(ConnectionUtils.isMultiVend!=null && ConnectionUtils.isMultiVend==false) {
            // The automatic-disconnection event is added to the session events before sending, so
            // the upload includes it.
            EventsLog.sessionEvents.add(EventsLog.eventModelSessionAdapter(
                LoggableEvents.Events.MODULE_AUTOMATIC_DISCONNECTION.toString(),
                AutomaticDisconnectionLog())
            )

            val composite = CompositeDisposable()
            // Online, the session events are sent on the IO scheduler and cleared after success,
            // so they are not sent again. On send failure, or when offline, the event is instead
            // logged through EventsLog.logEvent.
            if (NetworkConnectionMonitor.Network.isConnected()) {
                composite.add(
                    SmartVendingClient.sendLogEvents(
                        SmartVendingApplication.appContext,
                        EventsLog.sessionEvents, false
                    ).observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe { }
                        .subscribe({
                            EventsLog.sessionEvents.clear()
                        }, {
                            EventsLog.logEvent(LoggableEvents.Events.MODULE_AUTOMATIC_DISCONNECTION,
                                AutomaticDisconnectionLog()
                            )
                        })
                )
            } else {
                EventsLog.logEvent(
                    LoggableEvents.Events.MODULE_AUTOMATIC_DISCONNECTION,
                    AutomaticDisconnectionLog()
                )
            }

            // The single-vend alert's button continues to proceedAfterDisconnection, which moves
            // on to the receipt or close.
            alertDialog.postValue(
                Event(Alert.Animated(
                    R.string.android_12_disconnection_work_around_title,
                    R.string.single_vend_mode_msg,
                    R.raw.alert_dark,
                    R.string.generic_close,
                    buttonClick = ::proceedAfterDisconnection
                ))
            )
        }
        else {
            if (ConnectionUtils.bleConnectionKo != true)
                proceedAfterDisconnectionForQr()
            else
                proceedAfterDisconnectionForBleKo()
        }
    }

    /**
     * Entry point used by the single-vend alert button. It picks the purchase-list variant by the
     * same bleConnectionKo check as the rest of the class.
     */
    internal fun proceedAfterDisconnection(){
        if (ConnectionUtils.bleConnectionKo != true)
            proceedAfterDisconnectionForQr()
        else
            proceedAfterDisconnectionForBleKo()
    }
    /**
     * Logs QR_CONNECTION_BACKUP_END with the ConnectionUtils address and token, then fetches the
     * purchase list to choose between the receipt and close.
     */
    private fun proceedAfterDisconnectionForBleKo() {
        EventsLog.logEvent(
            LoggableEvents.Events.QR_CONNECTION_BACKUP_END,
            QrConnectionBackupEndData(
                vmAddress= ConnectionUtils.bleAddress,
                connToken= ConnectionUtils.sessionToken
            )
        )
        viewModelScope.launch{
            var receiptModel: ReceiptModel? = null
            showLoading.postValue(Event(true))
            var currentWalletBrand= UserWalletDAO.getCurrentWalletBrand()
            val walletBrandFromPrefix = Realm.getDefaultInstance().use { realm ->
                RealmManager.getWalletBrandFromPrefix(
                    FormatUtil.getBrandFromServicesBarcode(utils.scannedQrCode),
                    realm
                )
            }

            // prefer the wallet brand read from the scanned code
            if ((walletBrandFromPrefix.isNullOrEmpty().not() || walletBrandFromPrefix.isNullOrBlank().not()) && walletBrandFromPrefix != currentWalletBrand) {
                currentWalletBrand = walletBrandFromPrefix
            }
            // The machine comes from ConnectionUtils, while the mode for the request comes from
            // utils.getVmModeForPurchasesListForBleKo.
            val purchasesListResponse = repository.getPurchaseList(ConnectionUtils.parsedVm!!, utils.getVmModeForPurchasesListForBleKo(), currentWalletBrand)
            showLoading.postValue(Event(false))
            when (purchasesListResponse) {
                is ResultWrapper.Success -> {
                    // A receipt is built only from a non-empty list. Each purchase becomes a
                    // remote item with a formatted price and its raw amount, and every item shares
                    // the response's transactionId.
                    purchasesListResponse.response.let { resp ->
                        if (resp.purchasesList.isEmpty().not()) {
                            receiptModel = ReceiptModel(
                                totalAmount = resp.totalAmount,
                                items = resp.purchasesList.map {
                                    ReceiptItem.Remote(
                                        description = it.productDes,
                                        price = it.productAmount.toFormattedAmount(),
                                        pulses = it.productTaken,
                                        imageUrl = it.productImageUrl,
                                        tagId = it.productTagId,
                                        transactionAmount = it.productAmount,
                                        transactionId = resp.transactionId
                                    )

                                },
                                paymentMethod = null,
                                isFridge = utils.parsedVm?.vmType == 8,
                                title = ConnectionUtils.parsedVm!!.title,
                                nameToShow = ConnectionUtils.parsedVm!!.nameToShow,
                                bleAddress= ConnectionUtils.parsedVm!!.bleAddress,
                                sessionToken= ConnectionUtils.parsedVm!!.sessionToken,
                                vendMode= ConnectionUtils.vendModeSelected!!,
                                supportRequestsEnabled = resp.supportRequestsEnabled,
                                submitSupportRequestEndpoint = resp.receiptRequestUrl,
                                icon = ConnectionUtils.parsedVm!!.icon,
                                logoUrl = ConnectionUtils.parsedVm!!.logoUrl,
                                transactionTime = resp.transactionTime,
                                transactionId = resp.transactionId
                            )
                        }
                    }
                }

                is ResultWrapper.Error -> {
                }

                else -> {}
            }
            // An error, an empty list or any other result closes the screen. For example, a
            // success with two purchases opens a receipt with two items.
            if( receiptModel != null && receiptModel!!.items.isEmpty().not()){
                receiptNavigation.postValue(Event(receiptModel!!))
            } else {
                closeNavigation.postValue(Event(Unit))
            }

        }
    }
    /**
     * QR-path twin of proceedAfterDisconnectionForBleKo, without the backup-end log, using
     * utils.parsedVm and utils.vmMode, which must be set.
     */
    private fun proceedAfterDisconnectionForQr() {
        viewModelScope.launch {
            var receiptModel: ReceiptModel? = null
            showLoading.postValue(Event(true))
            var currentWalletBrand= UserWalletDAO.getCurrentWalletBrand()
            val walletBrandFromPrefix = Realm.getDefaultInstance().use { realm ->
                RealmManager.getWalletBrandFromPrefix(
                    FormatUtil.getBrandFromServicesBarcode(utils.scannedQrCode),
                    realm
                )
            }

            // prefer the wallet brand read from the scanned code
            if ((walletBrandFromPrefix.isNullOrEmpty().not() || walletBrandFromPrefix.isNullOrBlank().not()) && walletBrandFromPrefix != currentWalletBrand) {
                currentWalletBrand = walletBrandFromPrefix
            }
            val purchasesListResponse = repository.getPurchaseList(utils.parsedVm!!, utils.getVmModeForPurchasesList(), currentWalletBrand)
            showLoading.postValue(Event(false))
            when (purchasesListResponse) {
                is ResultWrapper.Success -> {
                    purchasesListResponse.response.let { resp ->
                        if (resp.purchasesList.isEmpty().not()) {
                            receiptModel = ReceiptModel(
                                totalAmount = resp.totalAmount,
                                items = resp.purchasesList.map {
                                    ReceiptItem.Remote(
                                        description = it.productDes,
                                        price = it.productAmount.toFormattedAmount(),
                                        pulses = it.productTaken,
                                        imageUrl = it.productImageUrl,
                                        tagId = it.productTagId,
                                        transactionAmount = it.productAmount,
                                        transactionId = resp.transactionId
                                    )

                                },
                                paymentMethod = null,
                                isFridge = utils.parsedVm?.vmType == 8,
                                title = utils.parsedVm!!.title,
                                nameToShow = utils.parsedVm!!.nameToShow,
                                bleAddress= utils.parsedVm!!.bleAddress,
                                sessionToken= utils.parsedVm!!.sessionToken,
                                vendMode= utils.vmMode!!,
                                supportRequestsEnabled = resp.supportRequestsEnabled,
                                submitSupportRequestEndpoint = resp.receiptRequestUrl,
                                icon = utils.parsedVm!!.icon,
                                logoUrl = utils.parsedVm!!.logoUrl,
                                transactionTime = resp.transactionTime,
                                transactionId = resp.transactionId
                            )
                        }
                    }
                }

                is ResultWrapper.Error -> {
                }

                else -> {}
            }
            if( receiptModel != null && receiptModel!!.items.isEmpty().not()){
                receiptNavigation.postValue(Event(receiptModel!!))
            } else {
                closeNavigation.postValue(Event(Unit))
            }

        }
    }

    //endregion disconnection


    //region Mode data refresh

    private fun refreshCreditAndFreeUse() {
        // Fills the credit and free-use bindings from the stored mode data and the Realm wallet
        // before the first poll. Later CONNECTED polls overwrite them through onUiUpdate.
        if(ConnectionUtils.bleConnectionKo!=true)
           refreshCreditAndFreeUseForQr()
        else
           refreshCreditAndFreeUseForBleKo()
    }

    /**
     * Reads ConnectionUtils.vendModeSelected, which must be set.
     */
    private fun refreshCreditAndFreeUseForBleKo() {
        //welfare remaining free pulses label management
        when (ConnectionUtils.vendModeSelected!!) {
            is FreeVendMultiTypeMode,
            is FreeVendMode,
            is FreeRecycleMode,
            is FreeVendWelfareMode,
            is FreeVendWelfareCredit -> {
                ConnectionUtils.vendModeSelected!!.let {
                    // Each of the five free modes must implement FreeMode, or this cast throws
                    // ClassCastException. The badge shows only when freeUse > 0.
                    val availableFreeUsePosition = (it as FreeMode).freeUse.also {
                        freeVendVisible.postValue(it > 0)
                    }
                    // FreeVendWelfareMode shows its welfare value truncated to Int,
                    // FreeVendWelfareCredit shows the raw Double, and the other free modes show
                    // freeUse.
                    when (it) {
                        is FreeVendWelfareMode -> {
                            freeVendLabel.postValue(it.welfareServiceRemainingValue?.toInt())
                        }
                        is FreeVendWelfareCredit -> {
                            freeVendWalletCreditLabel.postValue(it.welfareServiceRemainingValue)
                        }
                        else -> {
                            freeVendLabel.postValue(availableFreeUsePosition)
                        }
                    }
                }
            }
            else -> {}
        }
        // Credit card mode shows only the pre-authorization amount, when present, and returns, so
        // no wallet credit is shown.
        if (ConnectionUtils.vendModeSelected!! is CreditCardMode) {
            (ConnectionUtils.vendModeSelected as CreditCardMode).preAuthAmount?.let {
                preAuthAmount.postValue(it.toFormattedAmount())
            }
            return
        }
        //Micro Market unlock
        if (utils.parsedVm?.vmType == 8) {
            // vmType 8 hides the credit and returns before Realm is read.
            currencyCreditHide.postValue(Event(Unit))
            return
        }
        // Credit comes from the stored current wallet. A missing wallet or a null credit posts
        // nothing.
        Realm.getDefaultInstance().use { realm ->
            //credit
            UserWalletDAO.getCurrentWallet(realm)?.let {
                it.walletCredit?.let {
                    // compareTo treats 0 and 0.00 alike. Non-zero credit is shown formatted.
                    if (it.compareTo(BigDecimal.ZERO) != 0) {
                        currencyCredit.postValue(it.toFormattedAmount())
                    } else {

                        // With zero credit, only FreeVendWelfareCredit mode shows its welfare
                        // remaining value, or a formatted 0 when it is null. Other modes post
                        // nothing.
                        when (ConnectionUtils.vendModeSelected!!) {
                            is FreeVendWelfareCredit -> {
                                (ConnectionUtils.vendModeSelected as FreeVendWelfareCredit).welfareServiceRemainingValue.let {
                                    //Welfare Credit Amount
                                    (it)?.let {
                                        currencyCredit.postValue(
                                            BigDecimal(
                                                it.toString()
                                                    ?: BigDecimal(0.toDouble()).toString()
                                            ).toFormattedAmount()
                                        )
                                    } ?: currencyCredit.postValue(
                                        BigDecimal(0.toDouble().toString()).toFormattedAmount()
                                    )
                                }
                            }
                            else -> {}
                        }
                    }
                }
            }
        }

    }
    /**
     * QR-path twin of refreshCreditAndFreeUseForBleKo, reading utils.vmMode, which must be set.
     * Its results match that method for the same mode and wallet.
     */
    private fun refreshCreditAndFreeUseForQr() {
        //welfare remaining free pulses label management
        when (utils.vmMode!!) {
            is FreeVendMultiTypeMode,
            is FreeVendMode,
            is FreeRecycleMode,
            is FreeVendWelfareMode,
            is FreeVendWelfareCredit -> {
                utils.vmMode!!.let {
                    val availableFreeUsePosition = (it as FreeMode).freeUse.also {
                        freeVendVisible.postValue(it > 0)
                    }
                    when (it) {
                        is FreeVendWelfareMode -> {
                            freeVendLabel.postValue(it.welfareServiceRemainingValue?.toInt())
                        }
                        is FreeVendWelfareCredit -> {
                            freeVendWalletCreditLabel.postValue(it.welfareServiceRemainingValue)
                        }
                        else -> {
                            freeVendLabel.postValue(availableFreeUsePosition)
                        }
                    }
                }
            }
            else -> {}
        }
        // Credit card mode shows only the pre-authorization amount, when present, and returns
        // before the wallet is read.
        if (utils.vmMode!! is CreditCardMode ) {
            (utils.vmMode!! as CreditCardMode).preAuthAmount?.let {
                preAuthAmount.postValue(it.toFormattedAmount())
            }
            return
        }
        //Micro Market unlock
        if (utils.parsedVm?.vmType == 8) {
            currencyCreditHide.postValue(Event(Unit))
            return
        }
        // Same stored-wallet credit logic as the bleConnectionKo variant, with the welfare value
        // taken from utils.vmMode.
        Realm.getDefaultInstance().use { realm ->
            //credit
            UserWalletDAO.getCurrentWallet(realm)?.let {
                it.walletCredit?.let {
                    if (it.compareTo(BigDecimal.ZERO) != 0) {
                        currencyCredit.postValue(it.toFormattedAmount())
                    } else {

                        when (utils.vmMode!!) {
                            is FreeVendWelfareCredit -> {
                                (utils.vmMode!! as FreeVendWelfareCredit).welfareServiceRemainingValue.let {
                                    //Welfare Credit Amount
                                    (it)?.let {
                                        currencyCredit.postValue(
                                            BigDecimal(
                                                it.toString()
                                                    ?: BigDecimal(0.toDouble()).toString()
                                            ).toFormattedAmount()
                                        )
                                    } ?: currencyCredit.postValue(
                                        BigDecimal(0.toDouble().toString()).toFormattedAmount()
                                    )
                                }
                            }
                            else -> {}
                        }
                    }
                }
            }
        }

    }

    //endregion Mode data refresh
}
