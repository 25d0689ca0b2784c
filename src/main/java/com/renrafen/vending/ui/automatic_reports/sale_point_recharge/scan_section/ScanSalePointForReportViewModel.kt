/*
 * Checks the device's prerequisites for a Bluetooth LE scan, runs a five-second scan for
 * connectable vending machines, and opens a credit-problem ticket for the machine the user picks.
 * The expected order is initialize, which calls triggerAdapterStatus and then startScan, which
 * suspends for SCAN_DELAY and ends in stopScan and onScanStopping. Scan callbacks add matching
 * devices to devicesFound. The found and not-found screens and the info refresh then read that
 * list. All UI state goes out through LiveData. A ticket refused because one is already open can
 * be resent with forceSend set after the user confirms in a dialog.
 */
package com.renrafen.vending.ui.automatic_reports.sale_point_recharge.scan_section

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.renrafen.vending.R
import com.renrafen.vending.manager.PermissionManager
import com.renrafen.vending.manager.bluetooth.BleConnectionRegex
import com.renrafen.vending.manager.bluetooth.BleConnectionStats
import com.renrafen.vending.manager.bluetooth.ConnectionManager
import com.renrafen.vending.manager.multiwallet.MultiWalletManager
import com.renrafen.vending.manager.network.http.errors.ErrorCodes
import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.model.VmMode
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.persistence.realm.RealmManager
import com.renrafen.vending.repository.ConnectionRepository
import com.renrafen.vending.ui.automatic_reports.AutomaticReportsRepository
import com.renrafen.vending.ui.base.BaseConnectionViewModel
import com.renrafen.vending.ui.support_requests_history.SupportHistoryManager
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.OSUtils
import com.renrafen.vending.util.VmUtil
import com.renrafen.vending.util.logger.EventsLog
import com.renrafen.vending.util.logger.LoggableEvents
import com.renrafen.vending.util.logger.logdatamodel.BeginScanData
import com.renrafen.vending.util.logger.logdatamodel.EndScanData
import com.renrafen.vending.util.network.models.ResultWrapper
import com.renrafen.vending.util.os.SettingsHelper
import dagger.hilt.android.lifecycle.HiltViewModel
import io.realm.Realm
import javax.inject.Inject
import kotlin.Unit
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@HiltViewModel
class ScanSalePointForReportViewModel @Inject constructor(
    private val bluetoothAdapter: BluetoothAdapter?,
    private val permissionManager: PermissionManager,
    private val reportsRepo: AutomaticReportsRepository,
    override val repository: ConnectionRepository,
    bleConnectionStats: BleConnectionStats
) : BaseConnectionViewModel(
    bleConnectionStats
) {

    companion object {
        private const val TAG = "ScanSalePointForReportViewModel"
        /**
         * Length of each scan window in milliseconds; startScan suspends this long before stopping
         * the scanner.
         */
        private const val SCAN_DELAY: Long = 5000

    }

    // scanning and connection
    private lateinit var bleScanner: BluetoothLeScanner
    /**
     * Kept so stopScan can hand the scanner the same callback instance that started the scan; it
     * is cleared after every stop.
     */
    private var scanCallback: ScanCallback? = null
    /**
     * Guards stopScan, so the scanner is stopped and results are shown only for a scan that
     * actually started.
     */
    private var scanning = false
    private var vmSelected : VendingMachine? = null
    /**
     * Holds the same stats object that the constructor also hands to the base class.
     */
    private var bleConnectionStats: BleConnectionStats = bleConnectionStats

    /* BT, GPS and AEROPLANE MODE CHECK */
    var isBluetoothCardToShow = false
    var isGpsCardToShow = false
    var isNearDeviceCardToShow = false
    var isGpsActive = false
    var hasInternetConnection = false
    var isAeroplaneModeOn = false


    /**
     * Each stream is created lazily on first access; the plain Unit streams re-deliver their last
     * value to any new observer, as LiveData does.
     */
    val vmInfoChanged by lazy { MutableLiveData<VendingMachine>() }
    val vmList by lazy { MutableLiveData<List<VendingMachine>>() }
    val animationRepeat by lazy { MutableLiveData<Int>() }
    val animationSpeed by lazy { MutableLiveData<Float>() }
    val animationRaw by lazy { MutableLiveData<Int>() }
    val title by lazy { MutableLiveData<Int>() }
    val description by lazy { MutableLiveData<Int>() }
    val retryButtonVisible by lazy { MutableLiveData<Boolean>() }
    val gpsPermissionRequest by lazy { MutableLiveData<Event<Unit>>() }
    val bluetoothSettingsRequest by lazy { MutableLiveData<Unit>() }
    val wrongAppNavigation by lazy { MutableLiveData<Event<Unit>>() }
    val checkPermission by lazy { MutableLiveData<Event<Unit>>() }
    val successfullySent by lazy { MutableLiveData<Event<Unit>>() }
    val changeAnimationVisibility by lazy { MutableLiveData<Event<Int>>() }
    val submitSettingsList by lazy { MutableLiveData<Unit>() }
    val nearDeviceSettingsRequest by lazy { MutableLiveData<Unit>() }
    val internetConnectionSettingsRequest by lazy { MutableLiveData<Unit>() }
    val multiPermissionsRequest by lazy { MutableLiveData<kotlin.Pair<Boolean, Boolean>>() }
    val animationStop by lazy { MutableLiveData<Unit>() }
    val aeroplaneSettingsRequest by lazy { MutableLiveData<Unit>() }
    val restartScan by lazy { MutableLiveData<Unit>() }
    val nearLocationSettingsRequest by lazy { MutableLiveData<Unit>() }
    val gpsSettingsRequest by lazy { MutableLiveData<Unit>() }

    /** List of devices ready to connect */
    private val devicesFound = ArrayList<VendingMachine>()
    private val bleAddressesValidForOtherApp = mutableSetOf<String>()

    /**
     * Starts the scan only when every prerequisite passes, and in that case suspends for the whole
     * scan window; otherwise it only signals the UI to refresh its list of settings cards.
     */
    suspend fun initialize(activity: Activity?, context: Context) {
        val bluetoothStates= triggerAdapterStatus(activity, context)

        if(bluetoothStates)
            startScanning()
        else
            submitSettingsList.postValue(Unit) // submit list to update UI

    }

    /**
     * Returns true only when Bluetooth, location, nearby-devices permission, internet and airplane
     * mode all allow scanning, and posts one request per missing item. Example: Bluetooth on,
     * permission granted, location mode off gives isGpsCardToShow true and isGpsActive false, so
     * gpsSettingsRequest and animationStop are posted and false is returned.
     */
    fun triggerAdapterStatus(activity: Activity?, context: Context) : Boolean{
        // Show bluetooth warning if is disabled
        isBluetoothCardToShow = (bluetoothAdapter == null) || !bluetoothAdapter.isEnabled


        // Check location permission
        isGpsCardToShow = !permissionManager.hasGpsPermission() || !isGpsActive(activity)
        isGpsActive = isGpsActive(activity)
        isAeroplaneModeOn = isAeroplaneModeOn(activity)
        // Check Internet Connection
        hasInternetConnection = OSUtils.hasInternetConnection(activity)
        // Check if have near devices permission
        isNearDeviceCardToShow = !hasNearDevicesPermission(context)

        // With location switched on, the card can only be due to the missing permission, so the
        // permission is requested; otherwise the location settings are.
        if(isGpsCardToShow){
            if(isGpsActive){
                gpsPermissionRequest.postValue(Event(Unit))
            }else{
                gpsSettingsRequest.postValue(Unit)
            }
        }
        if(isBluetoothCardToShow){
            bluetoothSettingsRequest.postValue(Unit)
        }
        if(isNearDeviceCardToShow){
            nearLocationSettingsRequest.postValue(Unit)
        }
        if(isAeroplaneModeOn){
            aeroplaneSettingsRequest.postValue(Unit)
        }
        // The internet warning is held back while airplane mode is on, because the airplane-mode
        // request already covers it.
        if(!hasInternetConnection && !isAeroplaneModeOn){
            internetConnectionSettingsRequest.postValue(Unit)
        }

        // Any missing prerequisite stops the loading animation before returning false.
        if(isBluetoothCardToShow || isGpsCardToShow || isAeroplaneModeOn || !hasInternetConnection || (isNearDeviceCardToShow)){
            animationStop.postValue(Unit)
            return false
        }else return true
    }

    fun isGpsActive(activity: Activity?) : Boolean {
        // A location mode of 0 is treated as location switched off.
        return SettingsHelper.getLocationMode(context = activity) != 0
    }
    fun hasNearDevicesPermission(context: Context) : Boolean{
        // BLUETOOTH_SCAN is a runtime permission only from Android 12 (API 31); older versions
        // grant scanning without it.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context,
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true // no permission needed under API 31
        }
    }

    private fun isAeroplaneModeOn(activity: Activity?): Boolean {
        // Reads the airplane-mode setting with a default of 0; the activity must not be null here,
        // or the !! throws.
        return Settings.System.getInt(
            activity!!.contentResolver,
            Settings.Global.AIRPLANE_MODE_ON, 0
        ) != 0
    }


    private suspend fun startScanning() {

        // Results from the previous scan are dropped so the new scan starts from an empty list.
        devicesFound.clear()
        bleAddressesValidForOtherApp.clear()
        onStartScanning()
        startScan()
    }

    private fun onStartScanning() {
        // setValue must run on the main thread, unlike the postValue calls in showLoading.
        vmList.value = listOf()
        showLoading()
    }

    private fun showLoading() {
        changeAnimationVisibility.postValue(Event(View.VISIBLE))
        // The loader loops indefinitely, while the found and not-found animations play once at
        // double speed.
        animationRepeat.postValue(ValueAnimator.INFINITE)
        animationSpeed.postValue(1f)
        animationRaw.postValue(R.raw.icn_loader_grey)
        title.postValue(R.string.searching_vm_for_reports)
        description.postValue(R.string.select_vm_description_searching)
        retryButtonVisible.postValue(false)
    }

    private fun showVmNotFound() {

        changeAnimationVisibility.postValue(Event(View.VISIBLE))
        animationRepeat.postValue(0)
        animationSpeed.postValue(2f)
        animationRaw.postValue(R.raw.icn_failed_white)
        title.postValue(R.string.select_vm_subtitle_not_found)
        description.postValue(R.string.select_vm_description_not_found)
        retryButtonVisible.postValue(true)
    }

    private fun showVmFound() {

        changeAnimationVisibility.postValue(Event(View.VISIBLE))
        animationRepeat.postValue(0)
        animationSpeed.postValue(2f)
        animationRaw.postValue(R.raw.icn_success_white)
        title.postValue(R.string.select_vm_subtitle_searching)
        description.postValue(R.string.select_vm_description_searching)
        retryButtonVisible.postValue(false)
        // A copy is published so observers get a snapshot that later additions to devicesFound do
        // not change.
        vmList.value = ArrayList(devicesFound)
    }

    private fun onScanStopping() {

        // Only this empty-result branch logs END_SCAN, with a count of 0 and false, before showing
        // the retry screen.
        if (devicesFound.isEmpty()) {

            EventsLog.logEvent(
                LoggableEvents.Events.END_SCAN,
                EndScanData(devicesFound.size, false)
            )
            showVmNotFound()
            return
        }

        // refreshAllVmInfo only launches a coroutine, so the found screen is shown first and any
        // refreshed details arrive afterwards through vmInfoChanged.
        refreshAllVmInfo()
        showVmFound()
    }

    private fun refreshAllVmInfo() {
        viewModelScope.launch {
            Realm.getDefaultInstance().use { realm ->
                val list = repository.retrieveVmInfos(devicesFound, realm)
                list?.forEach { info ->
                    val vm = devicesFound.firstOrNull { FormatUtil.cleanMacAddress(it.bleAddress) == info.bleAddress }
                    if (vm != null) {
                        var changed = false
                        if (info.serial != vm.vmSerial) {
                            vm.vmSerial = info.serial
                            changed = true
                        }
                        if (info.nameToShow != vm.nameToShow) {
                            vm.nameToShow = info.nameToShow
                            changed = true
                        }
                        if (info.logoUrl != vm.logoUrl) {
                            vm.logoUrl = info.logoUrl
                            changed = true
                        }

                        // A machine is republished only when its serial, display name or logo
                        // actually differs.
                        if (changed)
                            vmInfoChanged.setValue(vm)
                    }
                }
            }
        }
    }
    private fun stopScan() {
        // If Bluetooth was turned off during the scan, the scanner is not stopped and no result
        // screen is posted, but the scan state is still reset below.
        if (scanning && bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
            bleScanner.stopScan(scanCallback)
            onScanStopping()
        }

        scanCallback = null
        scanning = false
    }

    private suspend fun startScan() {
        EventsLog.logEvent(LoggableEvents.Events.BEGIN_SCAN, BeginScanData())
        // The empty filter list accepts every advertisement; name and connectability checks happen
        // in onScanResultFound, and low-latency mode suits the short window.
        val filters = ArrayList<ScanFilter>()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Each result is handled in its own coroutine because onScanResultFound suspends.
                viewModelScope.launch {
                    onScanResultFound(result)
                }
            }
        }
        // The adapter is non-null here in the initialize path, because triggerAdapterStatus
        // returns false when it is missing.
        bleScanner = bluetoothAdapter!!.bluetoothLeScanner
        bleScanner.startScan(filters, settings, scanCallback)
        scanning = true
        // Stops scanning after a predefined scan period, or when the scope is cancelled first.
        try {
            // The finally block stops the scan both when the window elapses and when
            // viewModelScope is cancelled during the delay.
            delay(SCAN_DELAY)
        } finally {
            stopScan()
        }
    }

    private suspend fun onScanResultFound(scanResult: ScanResult) {

        val dev = scanResult.device

        // Devices whose cleaned name is null are ignored.
        val deviceName = MultiWalletManager.cleanOnlineChar(dev.name) ?: return

        // Check name
        var regexNameOk = false
        // Names already known to the multi-wallet list pass directly. Others are tested against
        // the current wallet brand's prefix regex, falling back to BleConnectionRegex when that
        // regex is blank.
        if (MultiWalletManager.checkDeviceNameInMultiWallet(deviceName)) {
            regexNameOk = true
        } else {
            var regex: String
            Realm.getDefaultInstance().use { realm ->
                val currentWalletBrand = UserWalletDAO.getCurrentWalletBrand()
                regex = RealmManager.getWalletPrefixesRegex(realm, currentWalletBrand!!)
                if (regex.isEmpty() || regex.isBlank())
                    regex = BleConnectionRegex.value.orEmpty()
            }

            if (MultiWalletManager.checkDeviceNameWithRegex(deviceName, null, regex))
                // The flag is set through getWallet's callback, so the device is accepted only if
                // getWallet reports true.
                getWallet(null, deviceName) { regexNameOk = it }
        }

        if (regexNameOk && ConnectionManager.isDeviceConnectable(scanResult)) {

            // Duplicates are detected by the raw device address, so repeated advertisements from
            // one machine add it once.
            val alreadyAdded = devicesFound.firstOrNull { it.bleAddress == dev.address }
            if (alreadyAdded == null) {

                // The machine is parsed from the raw advertised name, not the cleaned deviceName.
                val vm = VmUtil.parseVendingMachine(dev.address, dev.name)
                Log.d(TAG, "Connectable device found: " + dev.name + " " + dev.address)
                devicesFound.add(vm)
                // Local details fill in at once; remote details are applied later by
                // refreshAllVmInfo when the scan ends.
                retrieveVmInfo(vm)
            }
        }
    }

    private fun retrieveVmInfo(vm: VendingMachine) {
        // vmInfoChanged is posted only when a local record exists for this machine.
        Realm.getDefaultInstance().use { realm ->
            val entity = repository.getLocalVmNameToShow(vm, realm)
            if (entity != null) {
                vm.vmSerial = entity.serial
                vm.nameToShow = entity.nameToShow
                vm.logoUrl = entity.logoUrl
                vmInfoChanged.postValue(vm)
            }
        }
    }

    /**
     * A tap always sends the ticket without forcing it; forcing happens only after the
     * already-opened dialog.
     */
    suspend fun onVmClicked(bleAddress: String, activity: Activity, args: ScanSalePointForReportFragmentArgs) {
        onVmSelected(bleAddr = bleAddress, tapNfc = false, activity = activity, forceSend = false, args = args)
    }

    private suspend fun onVmSelected(bleAddr: String, tapNfc: Boolean, activity: Activity, forceSend: Boolean, args: ScanSalePointForReportFragmentArgs) {

        showLoading.postValue(Event(true))
        // The amount argument is converted to a Double and the MAC address is cleaned before the
        // ticket request.
        val apiResponse = wrapApiCall { reportsRepo.openVmCreditProblemTicket(args.amount.toDouble(), args.issueTime, args.notes, args.hasNfc, forceSend, FormatUtil.cleanMacAddress(bleAddr)) }
        showLoading.postValue(Event(false))
        when(apiResponse){
            is ResultWrapper.Error -> showGenericErrorFullScreen{}
            is ResultWrapper.Success -> {
                val response = apiResponse.response
                when {
                    // On success the wallet is marked as having ticket history before the sent
                    // event is posted.
                    response.isSuccessful -> {
                       SupportHistoryManager.updateWalletHasTicketHistory()
                        successfullySent.postValue(Event(Unit))
                    }
                    // A 400 whose body text equals TICKET_ALREADY_OPENED shows a dialog: cancel
                    // finishes the activity, continue resends with forceSend true. Any other 400,
                    // or one with no body, shows the generic error, and other status codes do
                    // nothing here.
                    response.code() == 400 -> {
                        val errorBody = response.errorBody()
                        if(errorBody != null) {
                            // Reading the stream consumes the error body, so it can be read only
                            // once.
                            val errorMessage = errorBody.charStream()?.readText()
                            if (errorMessage == ErrorCodes.TICKET_ALREADY_OPENED.toString()) {
                                val alertMessage = activity.getString(R.string.ticket_already_opened)

                                AlertDialogManager.showNewAlertDialog(
                                    activity, Alert.SimpleWithMessage(R.string.notice_dialog_title,
                                        alertMessage,R.string.registration_cancel_button,
                                        {
                                            activity.finish()
                                        }, R.string.continue_btn,
                                        {
                                            viewModelScope.launch {
                                                onVmSelected(bleAddr, tapNfc, activity, true, args)
                                            }
                                        }
                                    )
                                )
                            }else
                                showGenericErrorFullScreen()
                        }else
                            showGenericErrorFullScreen()
                    }
                    else -> {}
                }
            }
            // 401, 503 and certificate errors: wrapApiCall has already signalled them
            else -> {}
        }
    }

    /**
     * The base class requires this override; this screen sends a ticket instead of connecting, so
     * it does nothing.
     */
    override suspend fun proceedToConnection(
        vm: VendingMachine,
        modeSelected: VmMode,
    ) {
    }

    /**
     * Left empty because this screen has no card-payment flow to interrupt.
     */
    override fun onCreditCardFlowInterrupted() {
    }
}
