/*
 * Backs the home screen of a vending app by turning device state, Realm wallet data and network
 * results into LiveData events that the screen observes. One coroutine loop polls the Bluetooth,
 * location and NFC adapters every few seconds and posts a bitmask, while another can refresh the
 * unread-notification dot. Button handlers check wallet state, then open the credit recharge or
 * connection activity or post an alert. Survey, promo and service calls show retry alerts when
 * offline or failing. Adapter and permission states are mirrored in shared preferences, and a log
 * event is sent only when one of them changes.
 */
package com.renrafen.vending.ui.main_page.home

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.renrafen.vending.R
import com.renrafen.vending.SmartVendingApplication
import com.renrafen.vending.manager.LocationManager
import com.renrafen.vending.manager.NfcManager
import com.renrafen.vending.manager.PermissionManager
import com.renrafen.vending.manager.bluetooth.BleConnectionStats
import com.renrafen.vending.manager.preferences.SharedPreferenceManager
import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.model.VmMode
import com.renrafen.vending.model.dto.PromoPreviewResponse
import com.renrafen.vending.model.singlerow.WalletServicesRow
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.persistence.entity.WalletRealmEntity
import com.renrafen.vending.repository.ConnectionRepository
import com.renrafen.vending.ui.activity.CreditRechargeActivity
import com.renrafen.vending.ui.activity.MainPageActivity
import com.renrafen.vending.ui.base.BaseConnectionViewModel
import com.renrafen.vending.ui.connection.ConnectionActivity
import com.renrafen.vending.ui.main_page.Flavour
import com.renrafen.vending.ui.pagopa_payment.models.PagoPaPaymentModel
import com.renrafen.vending.ui.scan_vending_point.scan_qrcode.ScanQrCodeUtils
import com.renrafen.vending.ui.survey.SurveyRepository
import com.renrafen.vending.ui.survey.model.SurveyInAppModel
import com.renrafen.vending.ui.survey.model.SurveyUtils
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.ui.widget.dialogs.ErrorDialog
import com.renrafen.vending.util.NetworkConnectionMonitor
import com.renrafen.vending.util.OSUtils
import com.renrafen.vending.util.Payment
import com.renrafen.vending.util.ViewUtil
import com.renrafen.vending.util.logger.EventsLog
import com.renrafen.vending.util.logger.LoggableEvents
import com.renrafen.vending.util.logger.logdatamodel.AntennasStatus
import com.renrafen.vending.util.logger.logdatamodel.PermissionStatusData
import com.renrafen.vending.util.network.SmartVendingClient
import com.renrafen.vending.util.network.models.ResultWrapper
import com.renrafen.vending.util.os.SettingsHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import java.math.BigDecimal
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlin.io.use
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Most results leave this class as LiveData posts, so it never touches views except through the
 * activity passed in or the dialogs it builds.
 */
@HiltViewModel
class HomePageViewModel @Inject constructor(private val bluetoothAdapter : BluetoothAdapter?,
                                            private val locationManager : LocationManager,
                                            private val permissionManager: PermissionManager,
                                            private val nfcManager : NfcManager,
                                            override val repository: ConnectionRepository,
                                            bleConnectionStats: BleConnectionStats,
                                            val qrCodeUtils: ScanQrCodeUtils,
                                            val pagoPaModel: PagoPaPaymentModel,
                                            var surveyUtils: SurveyUtils,
                                            private val repositorySurvey : SurveyRepository
) : BaseConnectionViewModel(bleConnectionStats) {

    companion object{
        /**
         * Adapter flags are powers of two so that checkIfEnabled can add them into one mask, e.g.
         * Bluetooth off plus location off gives 1 + 2 = 3.
         */
        const val ADAPTER_BLE = 1
        const val ADAPTER_GPS = 2
        const val ADAPTER_NFC = 4

        /**
         * Delays in milliseconds: the adapter poll repeats every 5 seconds and the notification
         * poll every 30 seconds.
         */
        const val SCAN_JOB_PERIOD = 5000L
        const val NOTIFICATION_JOB_PERIOD = 30000L

        const val BOTH = "BOTH"
        const val BLE = "BLE"
        const val GPS = "GPS"
        const val NONE = "NONE"

        /**
         * Survey list type sent by checkPagoPaCancelSurvey to ask for surveys about a PagoPA
         * payment that was not completed.
         */
        const val PAGOPA_PAYMENT_NOT_FINALIZED = "PAGOPA_PAYMENT_NOT_FINALIZED"
    }

    /**
     * Exposes the companion object as an instance property, so the constants can be reached
     * through a reference to the ViewModel.
     */
    val getCompanion = Companion

    private var bleConnectionStats: BleConnectionStats = bleConnectionStats

    /**
     * These flags are only refreshed by logUserPermissionStatus; between calls they hold the last
     * values read.
     */
    var isBluetoothCardToShow = false
    var isGpsCardToShow = false
    var hasInternetConnection = false
    var isGpsActive = false
    var isAeroplaneModeOn = false
    var hasNearDevicesPermission = false

    /**
     * The lazy LiveData holders are created on first access; each post uses postValue, so updates
     * from background threads reach observers on the main thread.
     */
    val setCreditAmountInfo by lazy { MutableLiveData<Triple<BigDecimal,String,Int>>()}
    val setFreeVendCounterLayoutInfo by lazy { MutableLiveData<Pair<Int?, Int>>() }
    val setPromoCounterLayoutInfo by lazy { MutableLiveData<Pair<Int, Int>>() }
    /**
     * Holds the latest list from repository.getWalletServices, reposted after a survey check finds
     * no surveys.
     */
    val servicesList by lazy { MutableLiveData<ArrayList<WalletServicesRow>>()}
    /**
     * Receives the adapter bitmask built by checkIfEnabled, with 0 meaning no flag was set.
     */
    val notifyAdapterStateChange by lazy { MutableLiveData<Int>() }
    val newNotification by lazy { MutableLiveData<Boolean>() }
    val launchBleLauncherRequest by lazy { MutableLiveData<Intent>() }
    val launchLocationPermissionRequest by lazy { MutableLiveData<Array<String>>() }
    val currentFlavour by lazy { MutableLiveData<Flavour>() }
    val openDiscountsAndPromo by lazy { MutableLiveData<Event<Unit>>()}
    /**
     * Plain copy of the last non-null promo count passed to handlePromoCounter; it is not
     * observable.
     */
    var discountCounter = 0
    val promoCounter by lazy { MutableLiveData<Int>() }
    val promoPreviews by lazy { MutableLiveData<PromoPreviewResponse>() }
    val showSurvey by lazy { MutableLiveData<Event<List<SurveyInAppModel>>>() }
    val showBanner by lazy { MutableLiveData<Event<Boolean>>() }
    val proceedWithBanner by lazy { MutableLiveData<Event<WalletServicesRow>>() }

    /**
     * Collects the Rx subscriptions made by getServices so they are disposed when the ViewModel is
     * cleared.
     */
    protected val disposables = CompositeDisposable()

    override fun onCleared() {
        // Clearing here disposes any pending service-list request, so its callbacks cannot post
        // alerts after the screen is gone.
        disposables.clear()
        super.onCleared()
    }

    /**
     * Loops until its job is cancelled, rebuilding the mask from zero on each pass so that an
     * adapter turned back on drops out of it.
     */
    private fun checkIfEnabled() : Job{
        return viewModelScope.launch {
            while (isActive){
                var status = 0
                // A null adapter means the device has no Bluetooth, so it is reported the same way
                // as a disabled one.
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
                    // already enabled
                } else {
                    status += ADAPTER_BLE
                    // Only false is written here; a true value reaches this key only through
                    // logPermissionStatus, so a later log sees no change when Bluetooth is still
                    // off.
                    SharedPreferenceManager.get().save("BLUETOOTH_STATUS",false)
                }
                if (!locationManager.checkLocationSettingsEnabled()) {
                    status += ADAPTER_GPS
                    SharedPreferenceManager.get().save("GPS_STATUS",false)
                }

                // Only status 2 from the NFC manager adds the NFC flag; any other value leaves it
                // out.
                if (nfcManager.getNfcStatus() == 2) {
                    status += ADAPTER_NFC
                }

                notifyAdapterStateChange.postValue(status)
                // delay is a suspension point, so cancelling the job stops the loop here as well
                // as at the isActive check.
                delay(SCAN_JOB_PERIOD)
            }
            }
    }

    /**
     * Holds only the most recently started poll job, which is the one stopCheckIfEnable cancels.
     */
    private var checkIfEnabledJob: Job? = null

    fun startCheckIfEnabled() : Job{
        // Starting again overwrites the stored job without cancelling the earlier one, so each
        // start needs its own stop before the next.
        return checkIfEnabled().also { checkIfEnabledJob = it }
    }

    fun stopCheckIfEnable(){
        checkIfEnabledJob?.cancel()
    }


    /**
     * Checks run in order: no active wallet at all, then no current wallet, then an online
     * recharge gateway that Payment rejects; the first one that holds shows its dialog, and only
     * when none holds is the recharge page opened.
     */
    fun handleRechargeButton(activity: Activity, startPoint: String? = null) {
        Realm.getDefaultInstance().use { realm ->
            val currentWallet = UserWalletDAO.getCurrentWallet(realm)

            // This check comes first, so a user with no active wallets gets the warning even if a
            // current wallet record exists.
            if (UserWalletDAO.getAllActiveUserWallet(realm).isEmpty()) {
                alertDialog.postValue(
                    Event(
                        Alert.AnimatedWithMessage(
                            title = R.string.important_warning_title,
                            message = activity.getString(R.string.no_wallet_found_recharge_error),
                            iconRes = R.raw.alert_dark,
                            buttonText = R.string.generic_close,
                            buttonCallback = {
                            },
                            secondButtonText = null,
                            secondButtonCallback = {}
                        )
                    ))
                // Returns from the use block only, so the Realm instance is still closed before
                // the method ends.
                return@use
            }

            // Read before the null check through a safe call, so it is null when there is no
            // current wallet.
            val onlineRechargeService = currentWallet?.walletOnlineRechargeService
            if (currentWallet == null) {
                alertDialog.postValue(
                    Event(
                        Alert.AnimatedWithMessage(
                            title = R.string.important_warning_title,
                            message = activity.getString(R.string.no_wallet_found_recharge_error),
                            iconRes = R.raw.alert_dark,
                            buttonText = R.string.generic_close,
                            buttonCallback = {
                            },
                            secondButtonText = null,
                            secondButtonCallback = {}
                        )
                    ))
            } else if (!Payment.isPaymentGatewayValid(onlineRechargeService)) {
                // The activity is cast to FragmentActivity to reach its fragment manager, so
                // callers reaching this branch must pass a FragmentActivity or the cast throws.
                ErrorDialog.newInstance(
                    activity.getString(R.string.check_mail_error_message),
                    activity.getString(R.string.notice_dialog_title)
                ).show(
                    (activity as FragmentActivity).supportFragmentManager,
                    "NO_PAYMENT_GATEWAY_COMPATIBLE"
                )
            } else {
                // OPEN CREDIT RECHARGE PAGE
                ViewUtil.enableDisableTouchInViewOnUIThread(activity, false)
                // REORDER_TO_FRONT brings an existing CreditRechargeActivity to the front instead
                // of stacking a second one.
                val intent = Intent(activity, CreditRechargeActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                if (startPoint != null) {
                    // The extra is added only when a start point is given, so the recharge screen
                    // can tell a plain open from one that asks for its bottom sheet.
                    intent.putExtra("SHOULD_SHOW_BOTTOM_SHEET", startPoint)
                }
                activity.startActivity(intent)
            }
        }
    }
    /**
     * The PagoPA cancel flag is cleared before anything else, so checkPagoPaCancelSurvey will not
     * request the same list again even if this call then fails.
     */
    suspend fun getSurveyList(mode: String?, surveyListType: String?) {
        surveyUtils?.setCancelPagoPa(false)
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            // With no connection the API is not called; the retry button starts a new coroutine
            // that repeats the whole call with the same arguments.
            alertDialog.postValue(
                Event(
                    Alert.Fullscreen(
                        title = R.string.generic_something_went_wrong_error,
                        message = R.string.generic_error_retry_no_connection,
                        primaryButtonText = R.string.retry,
                        primaryButtonCallback = {
                            viewModelScope.launch { getSurveyList(mode, surveyListType) }
                        },
                        secondButtonText = R.string.generic_close,
                        secondButtonCallback = {

                        }
                    )
                ))
            return
        }

        // wrapApiCall returns a ResultWrapper; results that are neither Success nor Error are
        // ignored and post nothing.
        val response = wrapApiCall {
            repositorySurvey.getSurveyList(mode, surveyListType)
        }

        if (response is ResultWrapper.Success) {
            // An empty or null list removes the banner entry and reloads the wallet services, so
            // the home list is rebuilt without it.
            if(response.response.surveyList.isNullOrEmpty()) {
                    Realm.getDefaultInstance().use {
                        UserWalletDAO.deleteBannerFromList()
                        val currentWallet = UserWalletDAO.getCurrentWallet(it)
                        getWalletServices(currentWallet)
                    }
            } else {
                // The list is cached in surveyUtils before posting, so checkAndShowSurvey can show
                // it again later from the cache.
                surveyUtils?.setSurveyList(response.response.surveyList)
                showSurvey.postValue(Event(response.response.surveyList))
            }
        } else if (response is ResultWrapper.Error) {
            // A failed request shows the same retry alert as the offline case.
            alertDialog.postValue(
                Event(
                Alert.Fullscreen(
                    title = R.string.generic_something_went_wrong_error,
                    message = R.string.generic_error_retry_no_connection,
                    primaryButtonText = R.string.retry,
                    primaryButtonCallback = {
                        viewModelScope.launch { getSurveyList(mode, surveyListType) }
                    },
                    secondButtonText = R.string.generic_close,
                    secondButtonCallback = {
                    }
                )
            ))
        }
    }

    /**
     * Pubblica il credito locale con valuta e cifre decimali del wallet corrente
     */
    fun setCreditAmount() {
        // Nothing is posted for a logged-out user, so observers keep their previous value.
        if(UserDAO.isUserLoggedIn()) {
            val amountToShow  = UserDAO.getCurrentLocalCredit()
            // Zero value posted with an empty currency and 0 decimal places when the user has no
            // current wallet.
            val amountToShowMicroValue = BigDecimal(0)
            Realm.getDefaultInstance().use {
                val currentWallet = UserWalletDAO.getCurrentWallet(it)
                if (currentWallet != null) {
                    val microCreditStep = currentWallet.walletMicroCreditStep
                    val currency = currentWallet.walletCurrencyCode
                    val walletDecimalPlaces = currentWallet.walletDecimalPlaces
                    // With a wallet but a null credit or a null currency code nothing is posted at
                    // all, unlike the no-wallet branch.
                    if (amountToShow != null && currency != null) {
                        setCreditAmountInfo.postValue(Triple(amountToShow,currency,walletDecimalPlaces))
                    }
                }else{
                    setCreditAmountInfo.postValue(Triple(amountToShowMicroValue,"",0))
                }
            }
        }
    }


    /** Utilizzata per settare la quantità di articoli gratuiti (home fragment)*/
    fun handleGiftCounter(){
        // The visibility sent with the count hides the badge at zero, e.g. 0 gives (0, GONE) and 3
        // gives (3, VISIBLE).
        val freeVendCounter = UserDAO.getAllFreeVendNum()
        if (freeVendCounter == 0) {
            setFreeVendCounterLayoutInfo.postValue(Pair(freeVendCounter, View.GONE))
        } else {
            setFreeVendCounterLayoutInfo.postValue(Pair(freeVendCounter, View.VISIBLE))
        }
    }

    /**
     * A null count is ignored entirely: discountCounter keeps its old value and nothing is posted.
     */
    fun handlePromoCounter(promoCounter: Int?){
        promoCounter?.let { promo ->
            discountCounter = promo
            if (promo == 0) {
                setPromoCounterLayoutInfo.postValue(Pair(promo, View.GONE))
            } else {
                setPromoCounterLayoutInfo.postValue(Pair(promo, View.VISIBLE))
            }
        }
    }

    /**
     * The wallet name is read inside a Realm use block, so the instance is closed before the
     * dialog is built.
     */
    fun showNoGiftFullScreen(activity: Activity){
        val walletName = Realm.getDefaultInstance().use {
            UserWalletDAO.getWalletNameOfCurrentWallet()
        }
        val dlg = AlertDialogManager.showFullScreenNoGiftDialog(
            activity,
            walletName ?: "99"
        ) {
            // Closing the dialog posts closeNavigation, so the observer leaves the current
            // navigation.
            closeNavigation.postValue(Event(Unit))
        }
        dlg.show()
    }

    /**
     * Abilita l'accesso a PagoPA
     */
    fun setPagoPaEnabled(){
        // Only sets the access flag on the shared PagoPA model; it never resets it.
        pagoPaModel.setCanAccessPagoPa(true)
    }

    fun getWalletServices(currentWallet: WalletRealmEntity?){
        // The repository builds the rows from the given wallet, which may be null; this method
        // only forwards the result.
        val list = repository.getWalletServices(currentWallet)
        servicesList.postValue(list)
    }

    /**
     * Verifica che il servizio sul quale si è premuto sia tuttora attivo o meno
     *
     * @param context
     * @param item la riga del servizio selezionato
     */
    suspend fun getServices(context: Context,item: WalletServicesRow) {
        // Offline, no request is made and the retry button relaunches the whole check for the same
        // item.
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            alertDialog.postValue(Event(
                Alert.Fullscreen(
                    title = R.string.generic_something_went_wrong_error,
                    message = R.string.generic_error_retry_no_connection,
                    primaryButtonText = R.string.retry,
                    primaryButtonCallback = {
                        viewModelScope.launch { getServices(context,item) }
                    },
                    secondButtonText = R.string.generic_close,
                    secondButtonCallback = {

                    }
                )
            ))
            return
        }
        // Order rows are looked up under the base reservation type, since the same name is used
        // below to match the returned services.
        val serviceType = if (item.serviceDefinition == "FRIDGE_OFFICE_RESERVATION_ORDER") "FRIDGE_OFFICE_RESERVATION" else item.serviceDefinition
        // The suspend function returns once the subscription is added; the result arrives later in
        // the Rx callbacks.
        disposables.add(
            SmartVendingClient.getServicesList(
                context, null, serviceType
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { showLoadingNew.postValue(Event(true)) }
                .doOnSuccess { showLoadingNew.postValue(Event(false)) }
                .doOnError { showLoadingNew.postValue(Event(false)) }
                .subscribe(
                    { servicesList ->
                        when (servicesList.result) {
                            "ko" -> {
                                // A "ko" result shows the server message text; toString on a null
                                // message yields the text "null".
                                alertDialog.postValue(Event(Alert.FullscreenWithMessage(
                                    title = R.string.generic_something_went_wrong_error,
                                    message = servicesList?.message.toString(),
                                    primaryButtonText = R.string.retry,
                                    primaryButtonCallback = {
                                        viewModelScope.launch { getServices(context,item) }
                                    },
                                    secondButtonText = R.string.generic_close,
                                    secondButtonCallback = {
                                    }
                                )))
                            }
                            else -> {
                                // Any result other than "ko" is treated as a list and searched for
                                // a service whose type name equals serviceType.
                                val serviceDef = servicesList?.services?.find {
                                    it?.type?.name == serviceType
                                }

                                // A matching service lets the screen continue with the tapped row;
                                // a missing one means the service is no longer offered and only a
                                // close button is shown.
                                if(serviceDef != null){ // servizio presente
                                    proceedWithBanner.postValue(Event(item))
                                }else{
                                    alertDialog.postValue(Event(Alert.FullscreenWithMessage(
                                        title = R.string.generic_something_went_wrong_error,
                                        message = context.getString(R.string.service_not_active_anymore_error),
                                        primaryButtonText = R.string.generic_close,
                                        primaryButtonCallback = {

                                        },
                                    )))
                                }
                            }
                        }
                    },
                    {errorOnCheckSpec ->
                        // ERROR FETCHING SERVICE
                        alertDialog.postValue(Event(Alert.Fullscreen(
                            title = R.string.generic_something_went_wrong_error,
                            message = R.string.generic_error_retry_no_connection,
                            primaryButtonText = R.string.retry,
                            primaryButtonCallback = {
                                viewModelScope.launch { getServices(context,item) }
                            },
                            secondButtonText = R.string.generic_close,
                            secondButtonCallback = {
                            }
                        )))
                    }
                )
        )

    }

    /**
     * Loading events bracket the service request: true on subscribe, false on success or error.
     */
    val showLoadingNew by lazy { MutableLiveData<Event<Boolean>>()}
    /**
     * Fire-and-forget: a failed request posts nothing, so the promo counter and previews keep
     * their last values.
     */
    fun getPromoPreview() {
        viewModelScope.launch {
            wrapApiCall { repository.getPromoInformation() }.let {
                when (it) {
                    is ResultWrapper.Success -> {
                        // Both the count and the whole response are posted, so the badge and the
                        // preview list update from the same reply.
                        promoCounter.postValue(it.response.promoCounter)
                        promoPreviews.postValue(it.response)
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Lancia la ConnectionActivity passandole i seguenti parametri
     * @param startWithPermissionRequest se è true la connessione parte con la richiesta dei permessi
     * @param isFromTapNfc indica se il flusso parte dal tap NFC
     * @param activity l'activity dalla quale viene chiamata questa fun
     */
    fun goToConnectionActivity(startWithPermissionRequest: Boolean,isFromTapNfc: Boolean,activity: Activity) {
        // The permission flag is passed as true or as null, never false; the result returns to
        // MainPageActivity under CONNECTION_RC.
        if(startWithPermissionRequest){
            activity.startActivityForResult( ConnectionActivity.getConnectionNavigationIntent(activity,null,null, true, isFromTapNfc ),MainPageActivity.CONNECTION_RC)
        }else{
            activity.startActivityForResult( ConnectionActivity.getConnectionNavigationIntent(activity,null,null, null, isFromTapNfc ),MainPageActivity.CONNECTION_RC)
        }
    }

    /** utilizzata per richiedere i permessi necessari a effettuare la scansione per poi lanciare ConnectionActivity*/
    fun searchVM(context: Context, activity: Activity) {
        // Both the fine location permission and an enabled Bluetooth adapter are needed before any
        // connection attempt.
        if(hasGps(context) && checkBlueToothStatus()){
            // With location mode off, airplane mode on or no internet, the connection screen still
            // opens but starts with its permission request.
            if (SettingsHelper.getLocationMode(context) != 0
                && !isAeroModeOn(context) && OSUtils.hasInternetConnection(context)) {
                goToConnectionActivity(false,false,activity)
            } else {
                goToConnectionActivity(true,false,activity)
            }
        }else{
            // The location permission is requested before Bluetooth, so when both are missing only
            // the location request is posted on this call.
            if (!hasGps(context)) {
                launchLocationPermissionRequest.postValue(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            }else{
                if (!checkBlueToothStatus()) {
                    // The enable intent is posted rather than started, so the observing screen
                    // launches it with its own launcher.
                    val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    launchBleLauncherRequest.postValue(enableBtIntent)
                }
            }
        }
    }


    /**
     * Checks only that fine location permission is granted, not whether location services are
     * turned on.
     */
    fun hasGps(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }
    fun checkBlueToothStatus(): Boolean {
        // False both when the device has no adapter and when Bluetooth is off.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled
    }

    fun isAeroModeOn(context: Context): Boolean {
        // A missing setting reads as 0, which counts as airplane mode off.
        return Settings.System.getInt(
            context.contentResolver,
            Settings.Global.AIRPLANE_MODE_ON,
            0
        ) != 0
    }

    override suspend fun proceedToConnection(vm: VendingMachine, modeSelected: VmMode) {
        TODO("Not yet implemented")
    }

    override fun onCreditCardFlowInterrupted() {
        TODO("Not yet implemented")
    }

    /**
     * Push periodica ogni [NOTIFICATION_JOB_PERIOD]ms per leggere quante notifiche non sono
     * state ancora lette
     */
    private fun checkNewNotification(activity: Activity) : Job{
        // Polls the notification count every 30 seconds until the job is cancelled or
        // viewModelScope ends.
        return viewModelScope.launch {
            while(isActive){
                refreshNotificationDot()
                delay(NOTIFICATION_JOB_PERIOD)
            }
        }
    }

    suspend fun refreshNotificationDot(){
        when (val result = wrapApiCall { repository.getNewNotificationNumber() }) {
            is ResultWrapper.Success -> {
                // The dot shows when the two counts sum to more than zero, e.g. 0 general plus 2
                // credit gives 2, so true is posted.
                if(result.response.newNotificationsNumber + result.response.newCreditNotificationsNumber > 0){
                    newNotification.postValue(true)
                }else{
                    newNotification.postValue(false)
                }
            }
            else -> { Unit }
        }
    }

    fun checkNewCreditNotifications(activity: Activity){
        val newCreditNotifications = UserDAO.getNewCreditNotificationsNum()
        // The dialog appears while credit notifications exist and the flag is unset; the flag is
        // saved only in the button listener, so closing the dialog another way shows it again on
        // the next call.
        if(newCreditNotifications > 0 && !SharedPreferenceManager.get()
                .getBoolean("COMPLETE_CREDIT_NOTIFICATIONS_SHOWN",false)){
            AlertDialogManager.showCommunicationDialog(activity,
                R.string.credit_notifications_title,
                R.string.credit_notifications_message,
                R.string.credit_notifications_button,
                DialogInterface.OnClickListener { _, _ ->
                    SharedPreferenceManager.get()
                        .save("COMPLETE_CREDIT_NOTIFICATIONS_SHOWN", true)
                })
        }
    }

    /**
     * Each of the seven values is compared with its stored copy and saved if it differs; one event
     * is logged only when at least one changed, so unchanged states cost no log.
     */
    private fun logPermissionStatus(bluetoothStatus: Boolean,
                                    gpsStatus: Boolean,
                                    aeroModeStatus: Boolean,
                                    hasInternetConnection: Boolean,
                                    nfcStatus: Int,
                                    gps: Boolean,
                                    hasNearDevicesPermission: Boolean){


        // controllo valori ed eventuale aggiornamento
        var savedBleDifferent = false
        // Stored defaults are false or 0, so a first run with Bluetooth off logs nothing for it,
        // while Bluetooth on saves true and marks a change.
        if(bluetoothStatus != SharedPreferenceManager.get().getBoolean("BLUETOOTH_STATUS",false)){
            SharedPreferenceManager.get().save("BLUETOOTH_STATUS",bluetoothStatus)
            savedBleDifferent = true
        }

        var savedGPSDifferent = false
        if(gpsStatus != SharedPreferenceManager.get().getBoolean("GPS_STATUS",false)){
            SharedPreferenceManager.get().save("GPS_STATUS",gpsStatus)
            savedGPSDifferent = true
        }

        var savedAeroModeStatusDifferent = false
        if(aeroModeStatus != SharedPreferenceManager.get().getBoolean("AERO_STATUS",false)){
            SharedPreferenceManager.get().save("AERO_STATUS",aeroModeStatus)
            savedAeroModeStatusDifferent = true
        }

        var savedInternetConnectionDifferent = false
        if(hasInternetConnection != SharedPreferenceManager.get().getBoolean("CONNECTION_STATUS",false)){
            SharedPreferenceManager.get().save("CONNECTION_STATUS",hasInternetConnection)
            savedInternetConnectionDifferent = true
        }

        var savedNfcStatusDifferent = false
        // NFC is stored as the raw status number, so any change in value counts, not just on/off.
        if(nfcStatus != SharedPreferenceManager.get().getInt("NFC_STATUS",0)){
            SharedPreferenceManager.get().save("NFC_STATUS",nfcStatus)
            savedNfcStatusDifferent = true
        }

        var savedBlePermissionDifferent = false
        if(hasNearDevicesPermission != SharedPreferenceManager.get().getBoolean("BLUETOOTH_PERM",false)){
            SharedPreferenceManager.get().save("BLUETOOTH_PERM",hasNearDevicesPermission)
            savedBlePermissionDifferent = true
        }

        var savedGpsPermissionDifferent = false
        if(gps != SharedPreferenceManager.get().getBoolean("GPS_PERM",false)){
            SharedPreferenceManager.get().save("GPS_PERM",gps)
            savedGpsPermissionDifferent = true
        }

        // Saving happens before the maps are built, because getStatusMap and getPermissionsMap
        // read these same preferences and must see the new values.
        if(savedBleDifferent || savedGPSDifferent || savedAeroModeStatusDifferent
            || savedInternetConnectionDifferent || savedNfcStatusDifferent || savedBlePermissionDifferent
            || savedGpsPermissionDifferent){
            EventsLog.logEvent(LoggableEvents.Events.PERMISSION_STATUS,
                PermissionStatusData(getStatusMap(),
                    getPermissionsMap(),
                    UserWalletDAO.getCurrentWalletBrand()))
            // try to send logs to server
            if(NetworkConnectionMonitor.Network.isConnected()){
                // Sending is tried only when connected; otherwise the event is just logged.
                EventsLog.sendSessionLogToServer(SmartVendingApplication.appContext)
            }
        }
    }

    /**
     * logPermissionStatus è presente nella class
     * */
    fun logUserPermissionStatus(activity: Activity?){
        // The card flag is true when Bluetooth is missing or disabled, and its negation is what
        // gets logged as the Bluetooth status.
        isBluetoothCardToShow = bluetoothAdapter == null || ! bluetoothAdapter.isEnabled?:false
        isGpsActive = isGpsActive(activity)
        // The activity must not be null here, since isAeroplaneModeOn dereferences it with !!.
        isAeroplaneModeOn = isAeroplaneModeOn(activity)
        hasInternetConnection = OSUtils.hasInternetConnection(activity)
        hasNearDevicesPermission = permissionManager.hasNearDevicesPermission()

        logPermissionStatus(
            !isBluetoothCardToShow,
            isGpsActive,
            isAeroplaneModeOn,
            hasInternetConnection,
            nfcManager.getNfcStatus(),
            permissionManager.hasGpsPermission(),
            hasNearDevicesPermission)
    }

        /**
         * Location mode 0 means location is off; any other mode counts as active.
         */
        fun isGpsActive(activity: Activity?): Boolean {
        return SettingsHelper.getLocationMode(activity) != 0
    }

    private fun isAeroplaneModeOn(activity: Activity?): Boolean {
        return Settings.System.getInt(
            activity!!.contentResolver,
            Settings.Global.AIRPLANE_MODE_ON, 0
        ) != 0
    }

    /**
     * Map utilizzata per il log event [LoggableEvents.Events.PERMISSION_STATUS]
     */
    private fun getStatusMap() : Map<String,Int>{
        // Each antenna value is the stored state mapped to AntennasStatus ON or OFF, while NFC
        // keeps its stored raw number.
        return mapOf(
            "bleStatus" to if(SharedPreferenceManager.get().getBoolean("BLUETOOTH_STATUS",false)) AntennasStatus.ON.value else AntennasStatus.OFF.value,
            "gpsStatus" to if(SharedPreferenceManager.get().getBoolean("GPS_STATUS",false)) AntennasStatus.ON.value else AntennasStatus.OFF.value,
            "nfcStatus" to SharedPreferenceManager.get().getInt("NFC_STATUS",0),
            "connectionStatus"  to if(SharedPreferenceManager.get().getBoolean("CONNECTION_STATUS",false)) AntennasStatus.ON.value else AntennasStatus.OFF.value,
            "aeroModeStatus" to if(SharedPreferenceManager.get().getBoolean("AERO_STATUS",false)) AntennasStatus.ON.value else AntennasStatus.OFF.value,
        )
    }
    private fun getPermissionsMap() : Map<String,String>{
        // Permission flags are logged as the strings GRANTED or NOT_GRANTED.
        return mapOf(
            "bluetooth" to if(SharedPreferenceManager.get().getBoolean("BLUETOOTH_PERM",false)) "GRANTED" else "NOT_GRANTED",
            "gps" to if(SharedPreferenceManager.get().getBoolean("GPS_PERM",false)) "GRANTED" else "NOT_GRANTED"
        )
    }
    fun checkPagoPaCancelSurvey() {
        // Runs only after a PagoPA cancellation and while no survey has been shown; getSurveyList
        // clears the cancel flag, so repeated calls request at most once.
        if(surveyUtils.getCancelPagoPa() && !surveyUtils.getSurveyShown()) {
            viewModelScope.launch {
                getSurveyList(null, PAGOPA_PAYMENT_NOT_FINALIZED)
            }
        }
    }

    fun checkAndShowSurvey() {
        val surveyList = surveyUtils.getSurveyList()
        // The shown flag is set before posting, so the cached list is shown at most once until
        // something resets the flag.
        if(!surveyList.isNullOrEmpty() && !surveyUtils.getSurveyShown()) {
            surveyUtils.setSurveyShown(true)
            showSurvey.postValue(Event(surveyUtils.getSurveyList()!!))
        }
    }

    /**
     * Clears the connection data kept from a QR scan, so the next manual connection does not reuse
     * the old address, name, type or code.
     */
    fun resetManualConnectionModel() {
        qrCodeUtils?.startConnectionResponse = null
        qrCodeUtils?.bleAddress = null
        qrCodeUtils?.bleName = null
        qrCodeUtils?.connectionType = null
        qrCodeUtils?.scannedQrCode = null
    }

}
