/*
 * Backs the recharge detail screen by signalling back navigation and deciding how to start the
 * connection flow. connectionNavigation runs searchVM unless a stored preference flag is set.
 * searchVM then either starts ConnectionActivity for a result, or posts a location-permission
 * array or a Bluetooth-enable Intent through LiveData for the view to launch. Location permission
 * is checked before Bluetooth, so each call posts at most one request.
 */
package com.renrafen.vending.ui.transaction_history.detail.recharge_detail

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.renrafen.vending.manager.preferences.SharedPreferenceManager
import com.renrafen.vending.ui.activity.MainPageActivity
import com.renrafen.vending.ui.base.BaseViewModel
import com.renrafen.vending.ui.connection.ConnectionActivity
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.util.OSUtils
import com.renrafen.vending.util.os.SettingsHelper
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class RechargeTransactionDetailViewModel @Inject constructor(
    private val bluetoothAdapter: BluetoothAdapter?
) : BaseViewModel() {

    /**
     * Created on first access. backPressed uses postValue, so it may be called from any thread.
     */
    val backNavigation by lazy {
        MutableLiveData<Event<Unit>>()
    }

    /**
     * Carries an ACTION_REQUEST_ENABLE intent for the view to launch; the ViewModel holds no
     * launcher itself.
     */
    val launchBleLauncherRequest by lazy {
        MutableLiveData<Intent>()
    }

    /**
     * Carries the fine and coarse location permissions so they are requested together.
     */
    val launchLocationPermissionRequest by lazy {
        MutableLiveData<Array<String>>()
    }

    fun backPressed() {
        backNavigation.postValue(Event(Unit))
    }

    fun connectionNavigation(
        context: Context,
        activity: Activity
    ) {
        // Skip the search while an interactive notification is being handled
        if (!SharedPreferenceManager.get().getBoolean("EXE_INTERACTIVE_NOTIFICATION", false))
            searchVM(context, activity)
    }

    fun searchVM(
        context: Context,
        activity: Activity
    ) {
        // hasGps tests only whether the fine-location permission is granted, not the device's
        // location hardware or setting.
        val isGpsOk = hasGps(context)
        val isBluetoothOk = checkBlueToothStatus()

        // Example: permission granted and adapter enabled, with location mode on, airplane mode
        // off and internet available, gives goToConnectionActivity(false, ...). If any of those
        // last three fails, it passes true instead.
        if (isGpsOk && isBluetoothOk) {
            if (SettingsHelper.getLocationMode(context) != Settings.Secure.LOCATION_MODE_OFF && !isAeroModeOn(context) && OSUtils.hasInternetConnection(context))
                goToConnectionActivity(false, false, activity)
            else {
                goToConnectionActivity(true, false, activity)
            }
        } else if (!isGpsOk) {
            launchLocationPermissionRequest.postValue(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        } else if (!isBluetoothOk) {
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            launchBleLauncherRequest.postValue(intent)
        }
    }

    /**
     * Any non-zero stored value counts as on; 0 is used when the key is absent.
     */
    fun isAeroModeOn(context: Context): Boolean =
        Settings.System.getInt(context.contentResolver,
            Settings.Global.AIRPLANE_MODE_ON, 0) != 0

    /**
     * Both branches start ConnectionActivity with request code MainPageActivity.CONNECTION_RC.
     * They differ only in the fourth argument, true versus null. searchVM always passes false for
     * isFromTapNfc.
     */
    fun goToConnectionActivity(startWithPermissionRequest: Boolean, isFromTapNfc: Boolean, activity: Activity) {
        if (startWithPermissionRequest)
            activity.startActivityForResult(
                ConnectionActivity.getConnectionNavigationIntent(
                    activity,
                    null,
                    null,
                    true,
                    isFromTapNfc
                ), MainPageActivity.CONNECTION_RC
            )
        else
            activity.startActivityForResult(
                ConnectionActivity.getConnectionNavigationIntent(
                    activity,
                    null,
                    null,
                    null,
                    isFromTapNfc
                ), MainPageActivity.CONNECTION_RC
            )
    }

    fun hasGps(context: Context) : Boolean {
        return ContextCompat.checkSelfPermission(context,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * A null adapter counts as Bluetooth not ready.
     */
    fun checkBlueToothStatus(): Boolean {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled
    }
}
