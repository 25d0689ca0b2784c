/*
 * Runs the onboarding step that looks for nearby vending machines over Bluetooth LE and sends the
 * user on to a sale point. initialize first calls triggerAdapterStatus, which checks Bluetooth,
 * location, permissions, airplane mode and connectivity and posts a request LiveData for each one
 * that is missing; a scan starts only when every check passes. startScanning clears the per-scan
 * collections and runs a low-latency scan for SCAN_DELAY milliseconds, passing each result through
 * onScanResultFound, which keeps devices whose names match a known wallet or the wallet regex.
 * When the timer stops the scan, onScanStopping either asks for a restart or resolves each
 * device's brand, possibly through checkVm, then navigates to one sale point or to the
 * multi-wallet chooser. The fragment observes the LiveData fields, while scanning, scanCallback
 * and bleScanner carry the scan state from start to stop.
 */
package com.renrafen.vending.ui.onboarding.search_sale_point

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.renrafen.vending.R
import com.renrafen.vending.SmartVendingApplication
import com.renrafen.vending.manager.NfcManager
import com.renrafen.vending.manager.PermissionManager
import com.renrafen.vending.manager.analytics.AnalyticsManager
import com.renrafen.vending.manager.bluetooth.BleConnectionRegex
import com.renrafen.vending.manager.bluetooth.BleConnectionStats
import com.renrafen.vending.manager.bluetooth.ConnectionManager
import com.renrafen.vending.manager.multiwallet.MultiWalletManager
import com.renrafen.vending.manager.preferences.SharedPreferenceManager
import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.model.VmMode
import com.renrafen.vending.model.dto.CheckVmResponse
import com.renrafen.vending.model.dto.UserWallet
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.realm.RealmManager
import com.renrafen.vending.repository.ConnectionRepository
import com.renrafen.vending.ui.activity.MainPageActivity
import com.renrafen.vending.ui.base.BaseConnectionViewModel
import com.renrafen.vending.ui.onboarding.multiwalletDestination.model.WalletData
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.NetworkConnectionMonitor
import com.renrafen.vending.util.OSUtils
import com.renrafen.vending.util.VmUtil
import com.renrafen.vending.util.logger.EventsLog
import com.renrafen.vending.util.logger.LoggableEvents
import com.renrafen.vending.util.logger.logdatamodel.AntennasStatus
import com.renrafen.vending.util.logger.logdatamodel.BeginScanData
import com.renrafen.vending.util.logger.logdatamodel.CreationWalletWizardData
import com.renrafen.vending.util.logger.logdatamodel.EndScanData
import com.renrafen.vending.util.logger.logdatamodel.WrongAppLogData
import com.renrafen.vending.util.network.models.ResultWrapper
import com.renrafen.vending.util.os.SettingsHelper

import dagger.hilt.android.lifecycle.HiltViewModel
import io.realm.Realm

import javax.inject.Inject

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The Bluetooth adapter may be absent, and triggerAdapterStatus treats a null adapter the same as
 * a disabled one, so its Bluetooth card is shown in both cases.
 */
@HiltViewModel
class SearchSalePointViewModel @Inject constructor(
    private val bluetoothAdapter: BluetoothAdapter?,
    private val permissionManager: PermissionManager,
    override val repository: ConnectionRepository,
    private var bleConnectionStats: BleConnectionStats,
    private val nfcManager: NfcManager
) : BaseConnectionViewModel(bleConnectionStats) {
    /**
     * Assigned only in startScan, before scanning becomes true; stopScan calls stopScan on it only
     * while scanning is true.
     */
    private lateinit var bleScanner: BluetoothLeScanner
    /**
     * Devices accepted during the current scan, unique by raw device address; cleared at each
     * startScanning and read by onScanStopping once the scan ends.
     */
    private val connectableDeviceList = arrayListOf<VendingMachine>()
    /**
     * Addresses with the fixed prefix that were not accepted as connectable in this scan, kept in
     * insertion order; logged as WRONG_APP_DETECTED only when a scan ends with no connectable
     * device.
     */
    private val devicesFoundInAnotherApp: LinkedHashSet<String> =
        LinkedHashSet()


    /**
     * These flags are overwritten by triggerAdapterStatus, and all but isGpsCardToShow also by
     * logUserPermissionStatus, so they hold the result of the last check rather than live values.
     */
    var isBluetoothCardToShow: Boolean = false
    var isGpsCardToShow: Boolean = false
    var isGpsActive: Boolean = false
    var isAeroplaneModeOn: Boolean = false
    var hasInternetConnection: Boolean = false
    var hasNearDevicesPermission: Boolean = false
    /**
     * Callback of the running scan; set to null on every stop path so a later stop never reuses a
     * stale callback.
     */
    private var scanCallback: ScanCallback? = null
    /**
     * True from the moment the scanner starts until one of the stop paths resets it; stopScan uses
     * it to tell whether there is anything to stop.
     */
    private var scanning: Boolean = false
    var index = 0

    val vmInfoChanged by lazy {
        MutableLiveData<VendingMachine>()
    }

    val vmList by lazy {
        MutableLiveData<List<VendingMachine>>()
    }
    val aeroplaneSettingsRequest by lazy {
        MutableLiveData<Unit>()
    }
    val nearDeviceSettingsRequest by lazy {
        MutableLiveData<Unit>()
    }

    val internetConnectionSettingsRequest by lazy {
        MutableLiveData<Unit>()
    }

    val bluetoothSettingsRequest by lazy {
        MutableLiveData<Unit>()
    }
    val multiPermissionsRequest by lazy {
        // First value is whether the GPS permission is granted, second whether the nearby-devices
        // permission is granted, as posted by triggerAdapterStatus.
        MutableLiveData<Pair<Boolean, Boolean>>()
    }

    /**
     * Wrapped in Event, unlike the other requests, and posted only when location is on but the
     * location permissions are missing.
     */
    val gpsPermissionRequest by lazy {
        MutableLiveData<Event<Unit>>()
    }


    val animationRaw by lazy {
        MutableLiveData<Unit>()
    }

    val animationRepeat by lazy {
        // showLoading posts -1 here before each scan and before navigation.
        MutableLiveData<Int>()
    }

    val animationSpeed by lazy {
        MutableLiveData<Float>()
    }

    val animationStop by lazy {
        MutableLiveData<Unit>()
    }

    val areSettingsCardsRequired by lazy {
        MutableLiveData<Triple<Boolean, Boolean, Boolean>>()
    }
    val submitSettingsList by lazy {
        MutableLiveData<Unit>()
    }

    val saveBleName by lazy {
        MutableLiveData<String>()
    }

    val title by lazy {
        MutableLiveData<String>()
    }

    val salePointNavigation by lazy {
        // First value is the wallet name shown for the sale point, second is the device brand;
        // posted by retrieveVmInfo.
        MutableLiveData<Pair<String, String>>()
    }

    /**
     * Posted when a scan ends with no connectable device, or when a timed stop finds the adapter
     * present but disabled.
     */
    val restartScan by lazy {
        MutableLiveData<Unit>()
    }

    val goToMultiWalletFragment by lazy {
        // Posted only when the found devices span more than one distinct brand.
        MutableLiveData<ArrayList<WalletData>>()
    }



    /**
     * Suspends for the whole scan, about SCAN_DELAY milliseconds, because startScanning waits for
     * the timer. When any check fails it posts submitSettingsList instead, after
     * triggerAdapterStatus has already posted the individual requests.
     */
    suspend fun initialize(activity: Activity?){
        if(triggerAdapterStatus(activity)){
            startScanning()
        } else {
            submitSettingsList.postValue(Unit)
        }
    }



    /**
     * A request is posted for each failing condition, and true is returned only when all five
     * conditions pass. The GPS card appears when the location permissions are missing or location
     * is off: with location on, only the permission prompt is requested, otherwise the combined
     * permission request is posted. Missing internet is not reported while airplane mode is on.
     * For example, with Bluetooth, location and permissions fine, airplane off and no network,
     * only internetConnectionSettingsRequest and animationStop are posted and false is returned.
     */
    fun triggerAdapterStatus(activity: Activity?): Boolean {
        isBluetoothCardToShow = bluetoothAdapter == null || !bluetoothAdapter.isEnabled
        isGpsCardToShow = !permissionManager.hasMultiplePermission() || !isGpsActive(activity)
        isGpsActive = isGpsActive(activity)
        isAeroplaneModeOn = isAeroplaneModeOn(activity)
        hasInternetConnection = OSUtils.hasInternetConnection(activity)
        hasNearDevicesPermission = permissionManager.hasNearDevicesPermission()

        if(isGpsCardToShow){
            if(isGpsActive){
                gpsPermissionRequest.postValue(Event(Unit))
            }else {
                multiPermissionsRequest.postValue(Pair(permissionManager.hasGpsPermission(), hasNearDevicesPermission))
            }
        }
        if(isBluetoothCardToShow){
            bluetoothSettingsRequest.postValue(Unit)
        }
        if(!hasNearDevicesPermission){
            nearDeviceSettingsRequest.postValue(Unit)
        }
        if(isAeroplaneModeOn){
            aeroplaneSettingsRequest.postValue(Unit)
        }
        if(!hasInternetConnection && !isAeroplaneModeOn){
            internetConnectionSettingsRequest.postValue(Unit)
        }
        if(!isBluetoothCardToShow && !isGpsCardToShow && !isAeroplaneModeOn && hasInternetConnection && hasNearDevicesPermission){
            return true
        }else {
            animationStop.postValue(Unit)
            return false
        }
    }

    /**
     * Each value is compared with the copy last stored in SharedPreferences, and the stored copy
     * is replaced when they differ. Every check runs, so all changed values are saved even after
     * the first difference. The CREATION_WALLET_WIZARD event is logged only if something changed,
     * and the maps in it are rebuilt from the freshly saved preferences. On a first run where
     * every value equals its default (false, or 0 for NFC), nothing is logged.
     */
    private fun logPermissionStatus(bluetoothStatus: Boolean, gpsStatus: Boolean, aeroModeStatus: Boolean, hasInternetConnection: Boolean, nfcStatus: Int, gps: Boolean, hasNearDevicesPermission: Boolean) {
        var hasChanged = false

        if (bluetoothStatus != SharedPreferenceManager.get().getBoolean("BLUETOOTH_STATUS", false)) {
            hasChanged = true
            SharedPreferenceManager.get().save("BLUETOOTH_STATUS", bluetoothStatus)
        }

        if (gpsStatus != SharedPreferenceManager.get().getBoolean("GPS_STATUS", false)) {
            hasChanged = true
            SharedPreferenceManager.get().save("GPS_STATUS", gpsStatus)
        }

        if (aeroModeStatus != SharedPreferenceManager.get().getBoolean("AERO_STATUS", false)) {
            hasChanged = true
            SharedPreferenceManager.get().save("AERO_STATUS", aeroModeStatus)
        }

        if (hasInternetConnection != SharedPreferenceManager.get().getBoolean("CONNECTION_STATUS", false)) {
            hasChanged = true
            SharedPreferenceManager.get().save("CONNECTION_STATUS", hasInternetConnection)
        }

        if (nfcStatus != SharedPreferenceManager.get().getInt("NFC_STATUS", 0)) {
            hasChanged = true
            SharedPreferenceManager.get().save("NFC_STATUS", nfcStatus)
        }

        if (hasNearDevicesPermission != SharedPreferenceManager.get().getBoolean("BLUETOOTH_PERM", false)) {
            hasChanged = true
            SharedPreferenceManager.get().save("BLUETOOTH_PERM", hasNearDevicesPermission)
        }

        if (gps != SharedPreferenceManager.get().getBoolean("GPS_PERM", false)) {
            hasChanged = true
            SharedPreferenceManager.get().save("GPS_PERM", gps)
        }



        if (hasChanged) {
            EventsLog.logEvent(LoggableEvents.Events.CREATION_WALLET_WIZARD, CreationWalletWizardData(getStatusMap(), getPermissionsMap()))
            if (NetworkConnectionMonitor.Network.isConnected())
                EventsLog.sendSessionLogToServer(SmartVendingApplication.appContext)
        }
    }

    /**
     * Must run after the saves in logPermissionStatus, because it reads the stored values back.
     * Booleans become AntennasStatus ON or OFF values, while the NFC status is passed through as
     * its stored int.
     */
    private fun getStatusMap(): Map<String, Int> {
        return mapOf(
            "bleStatus" to if (SharedPreferenceManager.get().getBoolean("BLUETOOTH_STATUS", false)) AntennasStatus.ON.value else AntennasStatus.OFF.value,
            "gpsStatus" to if (SharedPreferenceManager.get().getBoolean("GPS_STATUS", false)) AntennasStatus.ON.value else AntennasStatus.OFF.value,
            "nfcStatus" to SharedPreferenceManager.get().getInt("NFC_STATUS", 0),
            "connectionStatus" to if (SharedPreferenceManager.get().getBoolean("CONNECTION_STATUS", false)) AntennasStatus.ON.value else AntennasStatus.OFF.value,
            "aeroModeStatus" to if (SharedPreferenceManager.get().getBoolean("AERO_STATUS", false)) AntennasStatus.ON.value else AntennasStatus.OFF.value
        )
    }

    /**
     * Maps the two stored permission flags to the strings GRANTED or NOT_GRANTED.
     */
    private fun getPermissionsMap(): Map<String, String> {
        return mapOf(
            "bluetooth" to if (SharedPreferenceManager.get().getBoolean("BLUETOOTH_PERM", false)) "GRANTED" else "NOT_GRANTED",
            "gps" to if (SharedPreferenceManager.get().getBoolean("GPS_PERM", false)) "GRANTED" else "NOT_GRANTED"
        )
    }


    /**
     * Any location mode other than LOCATION_MODE_OFF counts as active, whatever its accuracy
     * level.
     */
    fun isGpsActive(activity: Activity?): Boolean{
        return SettingsHelper.getLocationMode(activity) != Settings.Secure.LOCATION_MODE_OFF
    }

    /**
     * The BLUETOOTH_SCAN runtime permission exists from Android 12 (API S) onward; earlier
     * versions have no such permission, so this returns true.
     */
    fun hasNearDevicesPermission(context: Context): Boolean{
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    /**
     * A non-zero AIRPLANE_MODE_ON value means airplane mode is on. activity must not be null, or
     * the !! throws.
     */
    private fun isAeroplaneModeOn(activity: Activity?): Boolean {
        return Settings.System.getInt(activity!!.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0
    }

    /**
     * The lists are cleared before scanning so results from an earlier scan do not count again;
     * the call returns only after the scan has stopped.
     */
    suspend fun startScanning() {
        connectableDeviceList.clear()
        devicesFoundInAnotherApp.clear()
        animationRaw.postValue(Unit)
        onStartScanning()
        startScan()
    }

    private fun onStartScanning() {
        // Uses setValue rather than postValue, so this has to run on the main thread.
        vmList.value = emptyList()
        showLoading()
    }

    /**
     * An empty filter list means every advertisement is reported. The scan lasts SCAN_DELAY and
     * then ends through stopScan(false). If the coroutine is cancelled during the wait, the
     * scanner is stopped (only while the adapter is still enabled) and the state is reset before
     * the cancellation is rethrown, so callers still see it. In that case onScanStopping does not
     * run.
     */
    private suspend fun startScan() {
        EventsLog.logEvent(LoggableEvents.Events.BEGIN_SCAN, BeginScanData())
        val filters = ArrayList<ScanFilter>()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        val scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // onScanResultFound suspends and the callback is not a coroutine, so each result
                // gets its own coroutine in viewModelScope.
                viewModelScope.launch {
                    onScanResultFound(result)
                }
            }
        }
        this.scanCallback = scanCallback
        bleScanner = bluetoothAdapter!!.bluetoothLeScanner
        bleScanner.startScan(filters, settings, scanCallback)
        scanning = true
        try {
            delay(SCAN_DELAY)
        } catch (e: CancellationException) {
            if (bluetoothAdapter?.isEnabled == true) bleScanner.stopScan(scanCallback)
            this.scanCallback = null
            scanning = false
            throw e
        }
        stopScan(false)
    }

    /**
     * The name is cleaned with cleanOnlineChar before matching. A device is accepted if its name
     * belongs to a saved multi-wallet entry, or if it matches the regex (the current
     * BleConnectionRegex value, else the last saved one) and getWallet reports true. An accepted,
     * connectable device that is new to this scan is added and saved by name. Every other device
     * falls through to the prefix check below.
     */
    suspend fun onScanResultFound(scanResult: ScanResult) {
        val device = scanResult.device
        val deviceName = MultiWalletManager.cleanOnlineChar(device.name)
        val macAddress = FormatUtil.cleanMacAddress(device.address)
        val regex: String? = BleConnectionRegex.value ?:
                            SharedPreferenceManager.get().getString("LAST_MULTI_WALLET_REGEX", "")
        var isValid = false
        // Devices that advertise no name are dropped here, before any matching or prefix logging.
        deviceName ?: return
        if(MultiWalletManager.checkDeviceNameInMultiWallet(deviceName)){
            isValid = true
        }else{
            if(MultiWalletManager.checkDeviceNameWithRegex(deviceName, null, regex)){
                getWallet(null, deviceName){ result ->
                    isValid = result
                }
            }
        }
        if (isValid && ConnectionManager.isDeviceConnectable(scanResult)) {
            // Uses the raw device address as the key, so repeated advertisements from one machine
            // during a scan add it only once.
            val existingVendingMachine = connectableDeviceList.find { it.bleAddress == device.address }
            if (existingVendingMachine == null) {
                saveBleName.postValue(deviceName)
                val vendingMachine = VmUtil.parseVendingMachine(device.address, device.name)
                connectableDeviceList.add(vendingMachine)
                Log.d(
                    TAG,
                    "Connectable device found: ${device.name} ${device.address}"
                )
                // Returning here keeps a newly added device from also being recorded as belonging
                // to another app.
                return
            }
        }
        //se non è stato aggiunto un nuovo dispositivo connettibile, un mac address valido per l'app
        //vecchia viene registrato per il log dell'evento di errore dell'app.
        if (macAddress!!.startsWith("A043DB", ignoreCase = true) &&
            !devicesFoundInAnotherApp.contains(macAddress)) {
            //un indirizzo già registrato non viene ripetuto fino al restart scansione
            devicesFoundInAnotherApp.add(device.address)
        }
    }

    /**
     * Shows loading around the repository call. On success, a redirect is reported only when the
     * server returns a non-null walletBrand that differs from brand; in that case fetchWallet's
     * callback decides between (true, wallet) and (false, null). The same brand, a null brand, or
     * any error or unavailable result gives (false, null).
     */
    suspend fun checkVm(brand: String?, bleAddress: String?): Pair<Boolean, UserWallet?> {
        showLoading.postValue(Event(true))
        val response = repository.checkVm(brand, bleAddress)
        showLoading.postValue(Event(false))
        when (response) {
            is ResultWrapper.Success -> {
                var checkVmResult: Pair<Boolean, UserWallet?> = Pair(false, null)
                val walletBrand = (response.response as CheckVmResponse).walletBrand
                if (walletBrand != null && walletBrand != brand) {
                    fetchWallet(walletBrand, bleAddress){ result, wallet ->
                        checkVmResult = if(result){
                            Pair(true, wallet)
                        }else{
                            Pair(false, null)
                        }
                    }
                }
                return checkVmResult
            }
            is ResultWrapper.Error -> {
                return Pair(false, null)
            }
            ResultWrapper.UnauthorizedError -> {
                return Pair(false, null)
            }
            is ResultWrapper.SSLPinningError -> {
                return Pair(false, null)
            }
            ResultWrapper.ServiceUnavailableError -> {
                return Pair(false, null)

            }
        }
    }
    /**
     * isQrClicked false is the timed end of a scan: if a scan is running and the adapter is
     * enabled, the scanner stops and onScanStopping handles the results; otherwise nothing is
     * stopped, and restartScan is posted only when the adapter exists but is off. isQrClicked true
     * stops a running scan and its animation without handling results. For example, a QR click at
     * second 2 resets scanning, so the timed stopScan(false) at second 5 sees no scan and does not
     * navigate.
     */
    fun stopScan(isQrClicked: Boolean) {
            if (!isQrClicked){
                if (!scanning || bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                    if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled) {
                        restartScan.postValue(Unit)
                    }
                } else {
                    bleScanner.stopScan(scanCallback)
                    onScanStopping()
                }
                scanCallback = null
                scanning = false
            }
            else {
                if (scanning) {
                    animationStop.postValue(Unit)
                    bleScanner.stopScan(scanCallback)
                    scanCallback = null
                    scanning = false
                }
            }
    }

    /**
     * With no devices, it logs END_SCAN with count 0, asks for a restart and may log
     * WRONG_APP_DETECTED. Otherwise it opens a Realm instance and, for each device whose brand has
     * redirect enabled, calls checkVm concurrently, replacing the brand when a wallet is returned.
     * All of these calls finish before brands are grouped, and the Realm instance stays open until
     * grouping and navigation are done.
     */
    private fun onScanStopping(){
        if(connectableDeviceList.isEmpty()){
            EventsLog.logEvent(LoggableEvents.Events.END_SCAN, EndScanData(connectableDeviceList.size, false))
            restartScan.postValue(Unit)
            //CASISTICA: sono stati rilevati dispositivi validi per un'altra app.
            if(devicesFoundInAnotherApp.isNotEmpty())
                EventsLog.logEvent(LoggableEvents.Events.WRONG_APP_DETECTED, WrongAppLogData(devicesFoundInAnotherApp.toList()))
        } else {
            animationStop.postValue(Unit)
            val walletList = ArrayList<WalletData>()

            viewModelScope.launch {
                Realm.getDefaultInstance().use { realm ->
                    connectableDeviceList.map {
                        async {
                            val checkVm = when (RealmManager.getRedirectBrandEnabled(realm, it.brand)) {
                                true -> checkVm(it.brand, it.bleAddress)
                                false -> Pair(false, null)
                            }

                            if(checkVm.first && checkVm.second != null){
                                it.brand = checkVm.second!!.walletBrand
                            }
                        }
                    }.awaitAll()


                    // Collects one WalletData per distinct brand. The first device is always
                    // added, and later devices only when their brand is not yet in the list.
                    // Brands A, B, A give [A, B] and open the multi-wallet chooser; brands A, A
                    // give [A] and navigate straight to the first device.
                    if(connectableDeviceList.size > 1){
                        for (i in 0 until connectableDeviceList.size) {
                            // Takes the user's saved wallet name for the brand and falls back to a
                            // name derived from the cleaned device name; the !! below requires one
                            // of them to be found.
                            val userWalletName = RealmManager
                                .getUserWallet(realm, connectableDeviceList[i].brand)
                                ?.walletName
                                ?: MultiWalletManager.getWalletBrandNameByDeviceName(
                                    MultiWalletManager.cleanOnlineChar(
                                        connectableDeviceList[i].bleName
                                    ))
                            val walletBrand = connectableDeviceList[i].brand
                            val blename = MultiWalletManager.cleanOnlineChar(connectableDeviceList[i].bleName)
                            if(i == 0){
                                walletList.add(WalletData(walletBrand, userWalletName!!, blename))
                            }
                            var brandPresenceState = true
                            for (i in walletList){
                                if(i.walletId == walletBrand){
                                    brandPresenceState = false
                                }
                            }
                            if(brandPresenceState){
                                walletList.add(WalletData(walletBrand, userWalletName!!, blename))
                            }
                        }
                        if(walletList.size > 1){
                            goToMultiWalletFragment.postValue(walletList)
                        }else if(walletList.size == 1){
                            val vendingMachine = connectableDeviceList.first()
                            val deviceName = MultiWalletManager.cleanOnlineChar(connectableDeviceList.first().bleName)
                            retrieveVmInfo(vendingMachine, deviceName)
                        }
                    }else{
                        // Exactly one connectable device, so no grouping is needed.
                        val vendingMachine = connectableDeviceList.first()
                        val deviceName = MultiWalletManager.cleanOnlineChar(connectableDeviceList.first().bleName)
                        retrieveVmInfo(vendingMachine, deviceName)
                    }
                }
            }


        }
    }



    companion object {
        /**
         * Scan length in milliseconds.
         */
        private const val SCAN_DELAY: Long = 5000
        private const val TAG = "SearchSalePoint"
    }

    /**
     * Restarts the search animation; this is separate from the showLoading LiveData that checkVm
     * and skipRegistration post to.
     */
    private fun showLoading() {
        // -1 = ripetizione infinita
        animationRepeat.postValue(-1)
        animationSpeed.postValue(1f)
    }

    /**
     * Resolves the displayed name the same way as the multi-wallet grouping, restarts the
     * animation, then posts the navigation pair while the Realm instance is still open.
     */
    private fun retrieveVmInfo(vm: VendingMachine, deviceName: String) {
        Realm.getDefaultInstance()
            ?.use { realm ->
                val identifier = RealmManager.getUserWallet(realm, vm.brand)?.walletName
                    ?: MultiWalletManager.getWalletBrandNameByDeviceName(deviceName)
                val brand = vm.brand
                showLoading()
                salePointNavigation.postValue(Pair(identifier, brand))
            }
    }

    /**
     * Records REGISTRATION_COMPLETED both in analytics and in Realm before launching
     * MainPageActivity with fixed extras, then finishes activity, which must not be null.
     */
    fun goToMainPageActivity(context: Context, activity: Activity?){
        Realm.getDefaultInstance()
            .use { realm ->
                val user = UserDAO.getUser(realm)
                AnalyticsManager.getInstance(context)
                    .logFirebaseOnBoardingStatus("REGISTRATION_COMPLETED")
                RealmManager.setUserRegistration(user.userId, "REGISTRATION_COMPLETED")
            }

        val intent = Intent(activity, MainPageActivity::class.java)
        intent.putExtra("doAutomaticLogin", false)
        intent.putExtra("LEGAL_CONTENT_ACCEPTED", true)
        intent.putExtra("EXTRA_DO_NOT_CONNECT", true)
        intent.putExtra("FIRST_ACCESS", false)
        intent.putExtra("NEW_USER", false)
        ContextCompat.startActivity(context, intent, null)
        activity!!.finish()
    }

    /**
     * When offline, it shows a full-screen alert whose retry button runs this function again from
     * the start, connectivity check included, in a new coroutine. When online, it calls
     * skipRegistrationStep: success opens the main page, Error shows the same alert, and any other
     * result does nothing.
     */
    suspend fun skipRegistration(context: Context, activity: Activity?){
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            alertDialog.postValue(
                Event(
                    Alert.Fullscreen(
                        R.string.generic_something_went_wrong_error,
                        R.string.generic_error_retry_no_connection,
                        R.string.retry,
                        {
                            viewModelScope.launch {
                                skipRegistration(context, activity)
                            }
                        },
                        R.string.generic_close,
                        {
                            closeNavigation.postValue(Event(Unit))
                        })
                )
            )
        }
        else{
            showLoading.postValue(Event(true))
            val simpleCall = repository.skipRegistrationStep("ONBOARDING_CREATE_WALLET")
            showLoading.postValue(Event(false))
            when(simpleCall){
                is ResultWrapper.Success -> {
                    goToMainPageActivity(context, activity)
                }
                is ResultWrapper.Error -> {
                    alertDialog.postValue(
                        Event(
                            Alert.Fullscreen(
                                R.string.generic_something_went_wrong_error,
                                R.string.generic_error_retry_no_connection,
                                R.string.retry,
                                {
                                    viewModelScope.launch {
                                        skipRegistration(context, activity)
                                    }
                                },
                                R.string.generic_close,
                                {
                                    closeNavigation.postValue(Event(Unit))
                                })
                        )
                    )
                }
                else -> {}
            }
        }
    }

    override suspend fun proceedToConnection(vm: VendingMachine, modeSelected: VmMode) {
        TODO("Not yet implemented")
    }

    override fun onCreditCardFlowInterrupted() {
        TODO("Not yet implemented")
    }

    /**
     * Refreshes the same flags as triggerAdapterStatus except isGpsCardToShow, posts no requests,
     * and hands the inverted Bluetooth flag (true meaning Bluetooth is on) together with the NFC
     * status and the GPS permission to logPermissionStatus.
     */
    fun logUserPermissionStatus(activity: Activity?) {

        isBluetoothCardToShow = bluetoothAdapter == null || !bluetoothAdapter.isEnabled
        isGpsActive = isGpsActive(activity)
        isAeroplaneModeOn = isAeroplaneModeOn(activity)
        hasInternetConnection = OSUtils.hasInternetConnection(activity)
        hasNearDevicesPermission = permissionManager.hasNearDevicesPermission()
        logPermissionStatus(!isBluetoothCardToShow, isGpsActive, isAeroplaneModeOn, hasInternetConnection, nfcManager.nfcStatus, permissionManager.hasGpsPermission(), hasNearDevicesPermission)

    }
}
