/*
 * Runs a timed Bluetooth LE scan for vending machines, builds the list the screen shows, and turns
 * the user's pick (a tap on a row or an NFC tag) into one of several navigation events. Scan
 * results go through onScanResultFound into devicesFound, get local details from Realm, and after
 * SCAN_DELAY the scan stops and onScanStopping picks the found or not-found screen. A selection
 * then passes through onVmSelected, which checks the blacklist and calls checkVm for a possible
 * redirect to another wallet, and then routes by machine type. The state shared across these steps
 * is devicesFound, the scanning flags and vmSelected, and all of it is read and written from the
 * view model's coroutines and the scan callback.
 */
package com.renrafen.vending.ui.connection.select_vm

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.renrafen.vending.R
import com.renrafen.vending.SmartVendingApplication
import com.renrafen.vending.manager.NfcManager
import com.renrafen.vending.manager.PermissionManager
import com.renrafen.vending.manager.bluetooth.BleConnectionRegex
import com.renrafen.vending.manager.bluetooth.BleConnectionStats
import com.renrafen.vending.manager.bluetooth.ConnectionManager
import com.renrafen.vending.manager.multiwallet.MultiWalletManager
import com.renrafen.vending.manager.preferences.SharedPreferenceManager
import com.renrafen.vending.model.CreditCardMode
import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.model.VmMode
import com.renrafen.vending.model.dto.CheckVmResponse
import com.renrafen.vending.persistence.dao.BlackListDAO
import com.renrafen.vending.persistence.realm.RealmManager
import com.renrafen.vending.repository.ConnectionRepository
import com.renrafen.vending.ui.base.BaseConnectionViewModel
import com.renrafen.vending.ui.scan_vending_point.scan_qrcode.ScanQrCodeUtils
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.VmUtil
import com.renrafen.vending.util.logger.EventsLog
import com.renrafen.vending.util.logger.LoggableEvents
import com.renrafen.vending.util.logger.logdatamodel.BeginScanData
import com.renrafen.vending.util.logger.logdatamodel.EndScanData
import com.renrafen.vending.util.logger.logdatamodel.SwitchWalletType
import com.renrafen.vending.util.logger.logdatamodel.TapNfcData
import com.renrafen.vending.util.logger.logdatamodel.WrongAppLogData
import com.renrafen.vending.util.network.models.ResultWrapper
import com.renrafen.vending.util.os.SettingsHelper
import dagger.hilt.android.lifecycle.HiltViewModel
import io.realm.Realm
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * bleConnectionStats goes to the base class and is also kept here so that net call stats can be
 * reset before each selection; a null bluetoothAdapter sends the user to the Bluetooth settings
 * instead of scanning.
 */
@HiltViewModel
class SelectVmViewModel @Inject constructor(
    private val bluetoothAdapter: BluetoothAdapter?,
    private val nfcManager: NfcManager,
    private val permissionManager: PermissionManager,
    override val repository: ConnectionRepository,
    private var bleConnectionStats: BleConnectionStats,
    val scanQrUtils: ScanQrCodeUtils
) : BaseConnectionViewModel(bleConnectionStats) {

    /**
     * Emits one machine whenever its details change, so a single row can be updated without
     * replacing vmList.
     */
    val vmInfoChanged by lazy { MutableLiveData<VendingMachine>() }

    /**
     * Always set to a fresh ArrayList copy of devicesFound, so observers never hold the list this
     * class keeps mutating.
     */
    val vmList by lazy { MutableLiveData<List<VendingMachine>>() }

    /**
     * The animation, title, description and retry fields are always set together by showLoading,
     * showVmFound and showVmNotFound; a repeat of -1 loops the animation, 0 plays it once.
     */
    val animationRepeat by lazy { MutableLiveData<Int>() }
    val animationSpeed by lazy { MutableLiveData<Float>() }
    val animationRaw by lazy { MutableLiveData<Int>() }
    val title by lazy { MutableLiveData<Int>() }
    val description by lazy { MutableLiveData<Int>() }
    val retryButtonVisible by lazy { MutableLiveData<Boolean>() }

    /**
     * These carry a bare Unit rather than an Event and are posted only by initialize.
     */
    val gpsPermissionRequest by lazy { MutableLiveData<Unit>() }
    val bluetoothSettingsRequest by lazy { MutableLiveData<Unit>() }

    val microMarketNavigation by lazy { MutableLiveData<Event<Pair<String, String>>>() } //pair of BleName to BleAddress
    /**
     * Navigation payloads are wrapped in Event, as is the other-app signal below.
     */
    val connectVmtNavigation by lazy { MutableLiveData<Event<VmToConnect>>() }
    val connectFridgeNavigation by lazy { MutableLiveData<Event<FridgeToConnect>>() }
    val wrongAppNavigation by lazy { MutableLiveData<Event<Unit>>() }
    val checkPermission by lazy { MutableLiveData<Event<Unit>>() }

    /**
     * The working list for the current scan: filled by scan callbacks, cleared when a scan starts,
     * and searched by address or name when a machine is picked.
     */
    private val devicesFound = ArrayList<VendingMachine>()
    /**
     * Addresses seen with the other-app prefix; when a scan ends with nothing usable found, a
     * non-empty set triggers wrongAppNavigation.
     */
    private val bleAddressesValidForOtherApp = mutableSetOf<String>()

    /**
     * Assigned in startScan before scanning becomes true, and stopScan only uses it while scanning
     * is true.
     */
    private lateinit var bleScanner: BluetoothLeScanner
    private var scanCallback: ScanCallback? = null
    /**
     * True from the start of a scan until it is stopped or cancelled, so the end-of-scan handling
     * in stopScan runs once per scan.
     */
    private var scanning: Boolean = false

    /**
     * Set once a regular machine passes the checks in onVmSelected, read by the mode and card
     * clicks, and cleared when the bottom sheet closes; while it is set, NFC taps do not select
     * another machine.
     */
    private var vmSelected: VendingMachine? = null

    //---------------------------------
    //-----------SCAN LOGIC------------
    //---------------------------------

    suspend fun initialize() {
        // Bluetooth is checked before the GPS permission, so the user is asked for at most one of
        // the two per call, and the scan starts only when both are fine.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            bluetoothSettingsRequest.postValue(Unit)
            return
        }
        if (!permissionManager.hasGpsPermission()) {
            gpsPermissionRequest.postValue(Unit)
            return
        }
        // Suspends for the whole scan window, SCAN_DELAY milliseconds.
        startScanning()
    }

    /**
     * A non-null bleAddressFromNfc limits the scan to that one device address through a scan
     * filter.
     */
    private suspend fun startScanning(bleAddressFromNfc:String? = null) {
        // Both collections are cleared first, so neither the previous list nor its other-app
        // addresses affect the new scan's result.
        devicesFound.clear()
        bleAddressesValidForOtherApp.clear()
        onStartScanning()
        startScan(bleAddressFromNfc)
    }

    private fun onStartScanning() {
        // Uses value rather than postValue, so it must run on the main thread, and the list
        // empties at once while the loading fields follow by post.
        vmList.value = listOf()
        showLoading()
    }

    private fun showLoading() {
        // repeat the loader animation indefinitely
        animationRepeat.postValue(-1)
        animationSpeed.postValue(1f)
        animationRaw.postValue(R.raw.icn_loader_white)
        title.postValue(R.string.select_vm_subtitle_searching)
        description.postValue(R.string.select_vm_description_searching)
        retryButtonVisible.postValue(false)
    }

    private fun showVmNotFound() {
        // The failure animation plays once at double speed.
        animationRepeat.postValue(0)
        animationSpeed.postValue(2f)
        animationRaw.postValue(R.raw.icn_failed_white)
        title.postValue(R.string.select_vm_subtitle_not_found)
        description.postValue(R.string.select_vm_description_not_found)
        // The NFC status decides what follows: statuses 1 and 2 hide the retry button and show a
        // tap-animation dialog, each with its own message, while 0 and any other value show the
        // retry button.
        when(nfcManager.getNfcStatus()){
            1 -> {
                retryButtonVisible.postValue(false)
                alertDialog.postValue(
                    Event(
                        Alert.AnimatedWithMessage(
                            R.string.notice_dialog_title,
                            SmartVendingApplication.appContext.getString(R.string.enable_nfc_perform_tap_nfc_on),
                            R.raw.tap_animation,
                            R.string.generic_got_it_button,
                            {},
                            null,
                            {},
                            -1,
                        )
                    )
                )
            }
            2 -> {
                retryButtonVisible.postValue(false)
                alertDialog.postValue(
                    Event(
                        Alert.AnimatedWithMessage(
                            R.string.notice_dialog_title,
                            SmartVendingApplication.appContext.getString(R.string.enable_nfc_perform_tap),
                            R.raw.tap_animation,
                            R.string.generic_got_it_button,
                            {},
                            null,
                            {},
                            -1,
                        )
                    )
                )
            }
            0 -> {
                retryButtonVisible.postValue(true)
                SmartVendingApplication.appContext.getString(R.string.reboot_phone_qr_solution)
            }
            else -> {
                retryButtonVisible.postValue(true)
                SmartVendingApplication.appContext.getString(R.string.reboot_phone_qr_solution)
            }
        }
    }

    /**
     * Swaps in the success animation while keeping the searching title and description.
     */
    private fun showVmFound() {
        animationRepeat.postValue(0)
        animationSpeed.postValue(2f)
        animationRaw.postValue(R.raw.icn_success_white)
        title.postValue(R.string.select_vm_subtitle_searching)
        description.postValue(R.string.select_vm_description_searching)
        retryButtonVisible.postValue(false)
    }

    /**
     * Runs when a full scan window ends; an empty list logs END_SCAN with count 0, shows not found
     * and may signal a wrong app, while a non-empty one refreshes details and shows success.
     */
    private fun onScanStopping() {
        if(devicesFound.isEmpty()){
            EventsLog.logEvent(LoggableEvents.Events.END_SCAN, EndScanData(devicesFound.size, false))
            showVmNotFound()
            if(bleAddressesValidForOtherApp.isNotEmpty()){
                // machines seen that belong to another app
                EventsLog.logEvent(LoggableEvents.Events.WRONG_APP_DETECTED, WrongAppLogData(bleAddressesValidForOtherApp.toList()))
                wrongAppNavigation.postValue(Event(Unit))
            }
            return
        }
        // The refresh runs in its own coroutine, so the success screen is posted before the stored
        // details arrive.
        refreshAllVmInfo()
        showVmFound()
    }

    private fun refreshMarteInfo(marte: VendingMachine) {
        @Suppress("deprecation")
        viewModelScope.launch {
            Realm.getDefaultInstance().use { mRealm ->
                val retVMInfo = repository.retrieveVmInfos(listOf(marte), mRealm)
                retVMInfo?.forEach { marteEntity ->
                    devicesFound.firstOrNull {
                        FormatUtil.cleanMacAddress(it.bleAddress) == marteEntity.bleAddress
                    }?.apply {
                        var edit = false
                        if (marteEntity.serial != vmSerial) {
                            vmSerial = marteEntity.serial
                            edit = true
                        }
                        if (marteEntity.nameToShow != nameToShow) {
                            nameToShow = marteEntity.nameToShow
                            edit = true
                        }
                        if (marteEntity.logoUrl != logoUrl) {
                            logoUrl = marteEntity.logoUrl
                            edit = true
                        }
                        val typeInfo = marteEntity.vmTypeInfo
                        if (typeInfo != null && typeInfo != vmType) {
                            vmType = typeInfo
                            edit = true
                        }

                        if (edit) {
                            vmInfoChanged.value = this
                        }
                    }

                }
            }
        }

    }

    /**
     * Updates the found machines with the info stored for them and notifies the changed ones.
     */
    private fun refreshAllVmInfo() {
        @Suppress("deprecation")
        viewModelScope.launch {
            // The Realm instance is closed by use when the block ends; each stored entity is
            // matched to a found machine by comparing it with the cleaned form of that machine's
            // address.
            Realm.getDefaultInstance().use { mRealm ->
                val retVMInfo = repository.retrieveVmInfos(devicesFound, mRealm)
                retVMInfo?.forEach { marteEntity ->
                    devicesFound.firstOrNull {
                        FormatUtil.cleanMacAddress(it.bleAddress) == marteEntity.bleAddress
                    }?.apply {
                        // The edit flag gathers changes to serial, name, logo and type, so
                        // vmInfoChanged fires at most once per machine; a null vmTypeInfo never
                        // replaces a known type.
                        var edit = false
                        if (marteEntity.serial != vmSerial) {
                            vmSerial = marteEntity.serial
                            edit = true
                        }
                        if (marteEntity.nameToShow != nameToShow) {
                            nameToShow = marteEntity.nameToShow
                            edit = true
                        }
                        if (marteEntity.logoUrl != logoUrl) {
                            logoUrl = marteEntity.logoUrl
                            edit = true
                        }
                        val typeInfo = marteEntity.vmTypeInfo
                        if (typeInfo != null && typeInfo != vmType) {
                            vmType = typeInfo
                            edit = true
                        }

                        if (edit) {
                            // Set with value, which relies on viewModelScope running this block on
                            // the main dispatcher.
                            vmInfoChanged.value = this
                        }
                    }

                }
            }
        }
    }

    /**
     * The callback is stopped and the found or not-found handling runs only when a scan is active
     * and Bluetooth is still on; if Bluetooth was turned off mid-scan, the fields are reset and no
     * end screen is posted.
     */
    private fun stopScan() {
        if (scanning && bluetoothAdapter?.isEnabled == true) {
            bleScanner.stopScan(scanCallback)
            onScanStopping()
        }

        scanCallback = null
        scanning = false
    }

    @SuppressLint("MissingPermission")
    private suspend fun startScan(bleAddressFromNfc:String?) {
        // An empty filter list makes the scanner report every advertising device.
        EventsLog.logEvent(LoggableEvents.Events.BEGIN_SCAN, BeginScanData())
        val filters = ArrayList<ScanFilter>()
        if(bleAddressFromNfc != null) {
            filters.add(ScanFilter.Builder().setDeviceAddress(bleAddressFromNfc).build())
        }
        // Low latency mode gets as many results as possible out of the short fixed window.
        val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                onScanResultFound(result)
            }
        }
        bleScanner = bluetoothAdapter!!.bluetoothLeScanner
        bleScanner.startScan(filters, scanSettings, scanCallback)
        scanning = true

        // The scan lasts as long as this wait. If the coroutine is cancelled during it, the
        // scanner is stopped without onScanStopping and the cancellation is rethrown so the caller
        // also ends.
        try {
            delay(SCAN_DELAY)
        } catch (e: CancellationException) {
            if (bluetoothAdapter?.isEnabled == true) bleScanner.stopScan(scanCallback)
            scanCallback = null
            scanning = false
            throw e
        }
        // Reached only after the full window, so onScanStopping runs from here.
        stopScan()
    }

    @SuppressLint("MissingPermission")
    private fun onScanResultFound(scanResult: ScanResult) {
        // Sorts each advertisement into one of three paths; a device with no name, once cleaned,
        // is ignored before any of them.
        val device = scanResult.device
        val deviceName = MultiWalletManager.cleanOnlineChar(device.name)
        val bleAddress = FormatUtil.cleanMacAddress(device.address)

        if(deviceName == null) return

        // A MAC prefix match claims the device for the embedded path: it is added only if it also
        // advertises MARTE_SERVICE_UUID, and in either case the method returns without trying the
        // name checks.
        ConnectionManager.MARTE_MAC_PREF.forEach { pref ->
            if (bleAddress!!.startsWith(pref)) {
                if (scanResult.scanRecord?.serviceUuids?.contains(ConnectionManager.MARTE_SERVICE_UUID) == true) {
                    showVmFound(
                        device = device,
                        deviceName = deviceName,
                        cleanedBleAddress = bleAddress!!,
                        scanResult = scanResult,
                        deviceIsMarte = true
                    )
                }
                return
            }
        }

        // Otherwise the device is added when its name is known to the multi-wallet list; failing
        // that, a name matching BleConnectionRegex is added only if getWallet reports true.
        if (MultiWalletManager.checkDeviceNameInMultiWallet(deviceName)) {
            showVmFound(
                device = device,
                deviceName = deviceName,
                cleanedBleAddress = bleAddress!!,
                scanResult = scanResult
            )
        } else if (MultiWalletManager.checkDeviceNameWithRegex(deviceName, null, BleConnectionRegex.value)) {
            // The wallet lookup runs in a coroutine, so the scan callback returns at once and the
            // machine may be added after later results.
            viewModelScope.launch {
                getWallet(null, deviceName) {
                    if (it) {
                        showVmFound(
                            device = device,
                            deviceName = deviceName,
                            cleanedBleAddress = bleAddress!!,
                            scanResult = scanResult
                        )
                    }
                }
            }
        }
    }

    /**
     * Adds a device at most once. Embedded devices are matched by Bluetooth name and listed under
     * the decimal form of their name, while other devices are matched by raw address.
     */
    private fun showVmFound(
        device: BluetoothDevice,
        deviceName: String,
        cleanedBleAddress: String,
        scanResult: ScanResult,
        deviceIsMarte: Boolean = false
    ) {
        if (deviceIsMarte) {
            if (ConnectionManager.isDeviceConnectable(scanResult)) {
                devicesFound.firstOrNull { it.bleName == device.name }.also { deviceFound ->
                    if (deviceFound == null) {
                        // An empty conversion result means the name can't be listed, so the device
                        // is dropped.
                        val decName = ConnectionManager.addLeadingZerosAndConvertToDec(deviceName)

                        if (decName.isNotEmpty()) {
                            devicesFound.add(
                                VmUtil.parseVendingMachine(decName, device.name, scanResult.rssi)
                                    .apply {
                                        hasMarteEmbedded = true
                                    })
                            vmList.value = ArrayList(devicesFound)
                        } else return
                    } else {
                        return
                    }
                    // The last element is the machine just added, and it gets its locally stored
                    // details straight away.
                    retrieveVmInfo(devicesFound[devicesFound.size - 1])
                }
            } else return
        } else {
            // A connectable device not yet listed is added and the method returns; a duplicate or
            // non-connectable one falls through to the other-app prefix check.
            if (ConnectionManager.isDeviceConnectable(scanResult)) {
                if (devicesFound.firstOrNull { it.bleAddress == device.address } == null) {
                    devicesFound.add(
                        VmUtil.parseVendingMachine(
                            device.address,
                            device.name
                        )
                    )
                    vmList.value = ArrayList(devicesFound)
                    retrieveVmInfo(devicesFound[devicesFound.size - 1])
                    return
                }
            }
            // machines with this address prefix belong to another app
            if (cleanedBleAddress.startsWith("A043DB", ignoreCase = true)) {
                if (!bleAddressesValidForOtherApp.contains(cleanedBleAddress)) {
                    bleAddressesValidForOtherApp.add(device.address)
                }
            }
            // Devices that are not added end here.
            return
        }
    }

    /**
     * Fills the machine with the info stored locally for it, if any.
     */
    @Suppress("deprecation")
    private fun retrieveVmInfo(vm: VendingMachine) {
        // The Realm lookup runs on the calling thread. Serial and name are copied whenever a local
        // record exists, but type, title, icon, description and logo only when it has a
        // vmTypeInfo.
        Realm.getDefaultInstance().use { mRealm ->
            val localVm = repository.getLocalVmNameToShow(vm, mRealm)
            if (localVm != null) {
                vm.vmSerial = localVm.serial
                vm.nameToShow = localVm.nameToShow
                localVm.vmTypeInfo?.let { type ->
                    vm.vmType = type
                    vm.title = VmUtil.getDeviceTypeStringRes(type)
                    vm.icon = VmUtil.getNewVmIcon(type)
                    vm.description = VmUtil.getDeviceTypeDescriptionRes(type)
                    vm.logoUrl = localVm.logoUrl
                }
                // postValue because scan callbacks may call this off the main thread.
                vmInfoChanged.postValue(vm)
            }
        }
    }
    
    //---------------------------------
    //-----------CONNECTION------------
    //---------------------------------

    @SuppressLint("MissingPermission")
    suspend fun onVmClicked(vm: VendingMachine, activity: Activity) {
        // Embedded machines go through the wallet found for their address and the base class's
        // wallet selection; if no wallet comes back, this method posts nothing more. Others go
        // straight to onVmSelected as a manual pick.
        if (vm.hasMarteEmbedded) {
            showLoading.postValue(Event(true))
            fetchWallet(null, vm.bleAddress) { walletExists, wallet ->
                if (walletExists && wallet != null) {
                    showLoading.postValue(Event(true))
                    val deviceNameToConnect = wallet.walletLocalNamePrefix
                    vm.brand = wallet.walletBrand
                    var vmIsSelected = false
                    viewModelScope.launch {
                        onVmSelectedWallet(
                            vmSelectedResult = vmIsSelected,
                            viewModel = this@SelectVmViewModel,
                            vm = vm,
                            deviceNameToConnect = deviceNameToConnect,
                            wallet = wallet
                        )
                    }
                }
            }
        } else {
            onVmSelected(
                vm,
                fromNfc = false,
                activity = activity
            )
        }
    }

    suspend fun handleNfcIntent(intent: Intent, activity: Activity) {
        // A tag with no readable address is ignored.
        val bleAddressFromNfc = nfcManager.retrieveBleAddressFromNfcIntent(intent)
        if(bleAddressFromNfc != null){
            onDeviceSelectedFromNfc(bleAddressFromNfc, activity)
        }
    }

    private suspend fun onDeviceSelectedFromNfc(bleAddressFromNfc:String, activity: Activity) {
        // The address match ignores case.
        val vm = devicesFound.firstOrNull { it.bleAddress.equals(bleAddressFromNfc, true) }
        Log.d(TAG, "Vm selected from NFC $vm")
        // A listed machine is selected only when nothing is selected yet; an empty list starts a
        // new scan filtered to the tag's address, and any other case does nothing.
        if(vm != null && vmSelected == null){
            onVmSelected(vm, fromNfc = true, activity)
        } else if(devicesFound.isEmpty()){
            startScanning(bleAddressFromNfc)
        }
    }

    private suspend fun onVmSelected(
        vm:VendingMachine,
        fromNfc:Boolean,
        activity: Activity
    ) {
        // Stats are reset and the cleaned Bluetooth name is saved under BLE_NAME_FOR_PP before any
        // check can end the flow.
        bleConnectionStats.initNetCallStats()
        val deviceNameToConnect = MultiWalletManager.cleanOnlineChar(vm.bleName)
        SharedPreferenceManager.with(activity).save("BLE_NAME_FOR_PP", deviceNameToConnect)
        if (!fromNfc) {
            EventsLog.logEvent(LoggableEvents.Events.SCAN_VM, TapNfcData(vm.bleAddress))
        } else {
            EventsLog.logEvent(LoggableEvents.Events.TAP_FOREGROUND, TapNfcData(vm.bleAddress))
        }

        // The blacklist applies only to manual picks of offline machines; NFC status 0 gets a
        // different message from every other status, and the flow stops either way.
        if (!fromNfc && !vm.online && BlackListDAO.checkBleAddressInBlackList(vm.bleAddress)){
            when (nfcManager.getNfcStatus()) {
                0 -> {
                    showSimpleAlert(R.string.generic_info_title, R.string.black_list_no_nfc_message)
                    return
                }
                else -> {
                    showSimpleAlert(R.string.generic_info_title, R.string.black_list_nfc_message)
                    return
                }
            }
        }

        // When redirect is disabled for the brand the result is false without a network call;
        // otherwise the Realm instance stays open while checkVm suspends.
        val vmChecked = Realm.getDefaultInstance().use { mRealm ->
            if (!RealmManager.getRedirectBrandEnabled(mRealm, vm.brand)) false else {
                checkVm(
                    brand = vm.brand,
                    bleAddress = vm.bleAddress,
                    tapNfc = fromNfc
                )
            }
        }

        // False means checkVm did not take over. The checks then go in order: unaccepted privacy
        // content, type 7, any type other than 8, and finally type 8, which goes to the fridge
        // with no mode.
        if (!vmChecked) {
            if (!isPrivacyLegalContentAccepted(vm.brand)) {
                acceptWalletNavigation.postValue(Event(Pair(vm.brand, deviceNameToConnect)))
                showLoading.postValue(Event(false))
            } else if (vm.vmType == 7) {
                // micro market
                microMarketNavigation.postValue(Event(Pair(vm.bleName, vm.bleAddress)))
            } else if (vm.vmType != 8) {
                // not a fridge
                repository.switchCurrentWallet(vm.brand, if (fromNfc) SwitchWalletType.TAP else SwitchWalletType.VM_SELECT)
                // Stored before checkPossibleVmUse so that the later mode or card click can find
                // the machine.
                vmSelected = vm
                checkPossibleVmUse(vm, fromNfc, activity)
            } else {
                connectFridgeNavigation.postValue(Event(FridgeToConnect(vm, null)))
            }
        }
    }

    /**
     * Returns true only when the backend names a different wallet brand and this method has posted
     * a redirect or an accept-wallet step. Errors, unauthorized responses, a null brand or the
     * same brand all return false, and onVmSelected goes on normally.
     */
    internal suspend fun checkVm(brand:String, bleAddress: String, tapNfc: Boolean): Boolean {
        var vmChecked = false

        // The loading flag is shown during the network call and hidden after it.
        showLoading.postValue(Event(true))
        val response = repository.checkVm(brand, bleAddress)
        showLoading.postValue(Event(false))
        when (response) {
            is ResultWrapper.Error, is ResultWrapper.SSLPinningError, ResultWrapper.ServiceUnavailableError -> {
                vmChecked = false
            }
            is ResultWrapper.Success -> {
                val result = response.response as CheckVmResponse
                val walletBrand = result.walletBrand
                val walletBleNamePrefix = result.bleNamePrefix

                // For example, a machine listed under brand "A" whose response names "B" is
                // redirected, while a response naming "A" leaves vmChecked false.
                if (walletBrand != null && walletBrand != brand) {
                    // A prefix matching the regex goes through getWallet, and its callback sets
                    // the result; otherwise the redirect happens without a wallet lookup.
                    if (MultiWalletManager.checkDeviceNameWithRegex(null, walletBleNamePrefix, BleConnectionRegex.value)) {
                        getWallet(walletBrand, null) {
                            if (it) {
                                if (!isPrivacyLegalContentAccepted(walletBrand)) {
                                    acceptWalletNavigation.postValue(Event(Pair(walletBrand, bleAddress)))
                                    vmChecked = true
                                } else {
                                    repository.switchCurrentWallet(walletBrand, if (tapNfc) SwitchWalletType.TAP else SwitchWalletType.VM_SELECT)
                                    // The QR payload is "CN-", the prefix, "-" and the cleaned
                                    // address; for example, prefix "XY" and cleaned address "AABB"
                                    // give "CN-XY-AABB", and a null prefix gives "CN--AABB".
                                    startQrConnection.postValue(Event("CN-" + walletBleNamePrefix.orEmpty() + '-' + FormatUtil.cleanMacAddress(bleAddress)))
                                    vmChecked = true
                                }
                            } else vmChecked = false
                        }
                    } else if (!isPrivacyLegalContentAccepted(walletBrand)) {
                        acceptWalletNavigation.postValue(Event(Pair(walletBrand, bleAddress)))
                        vmChecked = true
                    } else {
                        repository.switchCurrentWallet(walletBrand, if (tapNfc) SwitchWalletType.TAP else SwitchWalletType.VM_SELECT)
                        startQrConnection.postValue(Event("CN-" + walletBleNamePrefix.orEmpty() + '-' + FormatUtil.cleanMacAddress(bleAddress)))
                        vmChecked = true
                    }
                }
            }
            ResultWrapper.UnauthorizedError -> vmChecked = false
        }
        return vmChecked
    }

    /**
     * Type 8 goes to the fridge screen with the chosen mode; every other type goes to the machine
     * connection screen.
     */
    override suspend fun proceedToConnection(vm: VendingMachine, modeSelected: VmMode) {
        if (vm.vmType != 8) {
            connectVmtNavigation.postValue(Event(VmToConnect(vm, modeSelected)))
        } else {
            connectFridgeNavigation.postValue(Event(FridgeToConnect(vm, modeSelected)))
        }
    }

    /**
     * Does nothing when no machine is selected.
     */
    suspend fun addCardClicked(activity: Activity, creditCardMode: CreditCardMode) {
        vmSelected?.let { selectVmModeAndProceed(it, creditCardMode, activity) }
    }

    /**
     * Does nothing when no machine is selected.
     */
    suspend fun onModeClicked(mode: VmMode, activity: Activity) {
        vmSelected?.let { selectVmModeAndProceed(it, mode, activity) }
    }

    /**
     * This screen has nothing to restore when the card flow stops.
     */
    override fun onCreditCardFlowInterrupted() {}

    /**
     * Clearing the selection lets a later NFC tap select a machine again.
     */
    fun bottomSheetDismissed() {
        vmSelected = null
    }

    @Suppress("DEPRECATION")
    fun isGpsActive(activity: Activity): Boolean {
        // A location mode of 0 is treated as GPS off.
        return SettingsHelper.getLocationMode(activity) != 0
    }

    /**
     * Any non-zero airplane mode value counts as on; the activity must not be null, since the !!
     * throws otherwise.
     */
    fun isAeroplaneModeOn(activity: Activity?): Boolean {
        return Settings.System.getInt(
            activity!!.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0
        ) != 0
    }

    companion object {
        private const val TAG = "SelectVmViewModel"
        /**
         * Length of each scan window in milliseconds.
         */
        const val SCAN_DELAY = 5000L
    }

    /**
     * Navigation payloads: a regular machine always has a mode, while a fridge may be opened
     * without one.
     */
    data class VmToConnect(val vm: VendingMachine, val mode: VmMode)

    data class FridgeToConnect(val vm: VendingMachine, val mode: VmMode?)
}
