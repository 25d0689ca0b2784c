/*
 * Backs a screen that shows a welfare service profile and starts a Bluetooth connection flow. init
 * fetches the profile by id through the repository and posts the expiry date, message, button
 * state and whole response to LiveData fields the screen observes. A failed call or no network
 * posts a full-screen alert whose retry runs init again and whose close posts closeNavigation.
 * connectionNavigation runs searchVM only when a stored flag allows it. searchVM checks
 * permissions and Bluetooth state, then either posts a permission or Bluetooth-enable request
 * through LiveData or starts ConnectionActivity for a result.
 */
package com.renrafen.vending.ui.additional_services.common.controlled_vends

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.renrafen.vending.R
import com.renrafen.vending.manager.preferences.SharedPreferenceManager
import com.renrafen.vending.model.dto.NewWelfareServiceProfileDetailResponse
import com.renrafen.vending.repository.AdditionalServicesRepository
import com.renrafen.vending.ui.activity.MainPageActivity
import com.renrafen.vending.ui.base.BaseViewModel
import com.renrafen.vending.ui.connection.ConnectionActivity
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.util.NetworkConnectionMonitor
import com.renrafen.vending.util.OSUtils
import com.renrafen.vending.util.network.models.ResultWrapper
import com.renrafen.vending.util.os.SettingsHelper
import dagger.hilt.android.lifecycle.HiltViewModel
import java.text.SimpleDateFormat
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.launch

@HiltViewModel
class ControlledVendsViewModel @Inject constructor(
    private val additionalServicesRepository: AdditionalServicesRepository,
    private val bluetoothAdapter: BluetoothAdapter?
) : BaseViewModel() {

    /**
     * Receives an ACTION_REQUEST_ENABLE intent from searchVM when permissions are granted but
     * Bluetooth is off.
     */
    val launchBleLauncherRequest by lazy { MutableLiveData<Intent>() }
    /**
     * Receives the location permission names from searchVM whenever hasMultiplePermissions returns
     * false.
     */
    val launchLocationPermissionRequest by lazy { MutableLiveData<Array<String>>() }
    /**
     * Posted as a one-shot Event when the close button of either error alert in init is tapped.
     */
    val closeNavigation by lazy { MutableLiveData<Event<Unit>>() }


    val updateCard: MutableLiveData<NewWelfareServiceProfileDetailResponse> by lazy { MutableLiveData() }
    /**
     * Set only when the response marks the profile expired, while expireDate is set only when it
     * does not; at most one of the two is posted per init call, and both hold dd/MM/yyyy text.
     */
    val expiredDate: MutableLiveData<String> by lazy { MutableLiveData() }
    val expireDate: MutableLiveData<String> by lazy { MutableLiveData() }
    val messageText: MutableLiveData<String> by lazy { MutableLiveData() }
    val profileName: MutableLiveData<String> by lazy { MutableLiveData() }
    val activateButton: MutableLiveData<Boolean> by lazy { MutableLiveData() }


    /**
     * On Android 12 (API 31) and later, both fine location and BLUETOOTH_SCAN must be granted; on
     * earlier versions only fine location is checked, so coarse location alone returns false
     * either way.
     */
    fun hasMultiplePermissions(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val checkPermissionLocation = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            val checkPermissionBTScan = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_SCAN
            )
            (checkPermissionLocation == PackageManager.PERMISSION_GRANTED) && (checkPermissionBTScan == PackageManager.PERMISSION_GRANTED)
        } else {
            val checkPermissionLocation = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            (checkPermissionLocation == PackageManager.PERMISSION_GRANTED)
        }
    }

    fun checkBlueToothStatus(): Boolean {
        // A null adapter, as on a device without Bluetooth, counts as off.
        return bluetoothAdapter?.isEnabled ?: false
    }

    /**
     * Checks only BLUETOOTH_SCAN, whatever the API level, and returns false for a null context.
     */
    fun hasNearDevicesPermission(context: Context?): Boolean {
        context?.let {
            return ContextCompat.checkSelfPermission(
                it,
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED
        } ?: return false
    }

    /**
     * The when takes the first matching branch, so if permissions are missing and Bluetooth is
     * also off, only the permission request is posted and Bluetooth is handled on a later call.
     */
    fun searchVM(context: Context, activity: Activity) {

        val hasPermission = hasMultiplePermissions(context)
        val isBlueToothOn = checkBlueToothStatus()

        when {
            hasPermission && isBlueToothOn -> {
                /**
                 * if location mode is off, flight mode is on or the device has no internet connection,
                 * the connection screen is started with the permission request
                 */
                when {
                    // All three conditions must hold for the connection screen to start without
                    // the permission request; if any one fails, startWithPermissionRequest is
                    // true.
                    SettingsHelper.getLocationMode(context) != 0 && !isAeroModeOn(context) && OSUtils.hasInternetConnection(
                        context
                    ) -> {
                        goToConnectionActivity(false, false, activity)
                    }
                    else -> goToConnectionActivity(true, false, activity)
                }
            }
            // Reached whenever permissions are missing, whatever the Bluetooth state.
            !hasPermission -> {
                launchLocationPermissionRequest.postValue(
                    arrayOf<String>(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    )
                )
            }
            // Reached only when permissions are granted and Bluetooth is off.
            !isBlueToothOn -> {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                launchBleLauncherRequest.postValue(enableBtIntent)
            }
        }
    }

    /**
     * Any non-zero value counts as on, and 0 is the default when the setting cannot be read.
     */
    fun isAeroModeOn(context: Context): Boolean {
        return Settings.System.getInt(
            context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0
    }

    /**
     * The two branches differ only in the fourth argument passed to getConnectionNavigationIntent,
     * true or null; both use MainPageActivity.CONNECTION_RC, so the result comes back to the
     * calling activity's onActivityResult under that request code.
     */
    fun goToConnectionActivity(startWithPermissionRequest: Boolean, isFromTapNfc: Boolean, activity: Activity) {

        if(startWithPermissionRequest) {
            //start explicit Intent with permission scan request
            activity.startActivityForResult(
                ConnectionActivity.getConnectionNavigationIntent(
                    activity,
                    null,
                    null,
                    true,
                    isFromTapNfc
                ), MainPageActivity.CONNECTION_RC
            )
        } else {
            //start explicit Intent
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

    }

    /**
     * Must run in a coroutine; the retry callbacks relaunch it in viewModelScope, and the
     * connectivity check comes first, so offline no request is made and only the alert is posted.
     */
    suspend fun init(welfareServiceProfileId: Int) {

        if (NetworkConnectionMonitor.Network.isConnected()) {
            // The loading indicator is shown before the call and hidden once it returns, whatever
            // the outcome.
            showLoading.postValue(Event(true))

            val response = wrapApiCall {
                additionalServicesRepository.getWelfareServiceProfileDetail(welfareServiceProfileId = welfareServiceProfileId)
            }

            showLoading.postValue(Event(false))

            when (response) {
                is ResultWrapper.Success -> {
                    // Comparing with true means a null expired flag is handled as not expired, so
                    // its date, if any, goes to expireDate.
                    if (response.response.expired == true) {
                        response.response.welfareExpireDate?.let { expiredDate.postValue(convertLongToTime(it)) }
                    } else {
                        if (response.response.welfareExpireDate != null) {
                            response.response.welfareExpireDate?.let { expireDate.postValue(convertLongToTime(it)) }
                        }
                    }
                    // Posted for both expired and active profiles, after the date fields.
                    activateButton.postValue(response.response.welfareActionButtonEnabled)
                    messageText.postValue(response.response.welfareMessage)
                    // The full response is posted last, after the individual fields it also
                    // contains.
                    updateCard.postValue(response.response)
                }
                is ResultWrapper.Error -> {
                    // Only Error results raise this alert; other result types fall through to the
                    // empty else branch.
                    alertDialog.postValue(
                        Event(
                            Alert.Fullscreen(
                                title = R.string.generic_something_went_wrong_error,
                                message = R.string.generic_error_retry_no_connection,
                                primaryButtonText = R.string.retry,
                                primaryButtonCallback = {
                                    viewModelScope.launch {
                                        // Retry runs the whole of init again, including the
                                        // connectivity check and the loading indicator.
                                        init(welfareServiceProfileId)
                                    }
                                },
                                secondButtonText = R.string.generic_close,
                                secondButtonCallback = {
                                    closeNavigation.postValue(Event(Unit))
                                }
                            )
                        )
                    )
                }
                // the session and service ends are handled by wrapApiCall
                else -> {}
            }
            showLoading.postValue(Event(false))

        } else {
            // Shows the same alert as a failed call, with the same retry and close behaviour.
            alertDialog.postValue(
                Event(
                    Alert.Fullscreen(
                        title = R.string.generic_something_went_wrong_error,
                        message = R.string.generic_error_retry_no_connection,
                        primaryButtonText = R.string.retry,
                        primaryButtonCallback = {
                            viewModelScope.launch {
                                init(welfareServiceProfileId)
                            }
                        },
                        secondButtonText = R.string.generic_close,
                        secondButtonCallback = {
                            closeNavigation.postValue(Event(Unit))
                        }
                    )
                )
            )
        }

    }


    /**
     * Treats time as milliseconds since the epoch, as Date(Long) does, and formats it with the
     * default locale and time zone, so the day shown can differ by device time zone.
     */
    private fun convertLongToTime(time: Long): String {
        val date = Date(time)
        val format = SimpleDateFormat("dd/MM/yyyy")
        return format.format(date)
    }

    fun connectionNavigation(
        context: Context,
        activity: Activity
    ) {
        // The search runs only when the stored flag is false or absent, since the default is
        // false; when the flag is true, this method does nothing.
        val isFirstAccess =
            SharedPreferenceManager.get().getBoolean("EXE_INTERACTIVE_NOTIFICATION", false)

        if (!isFirstAccess) {
            searchVM(
                context,
                activity
            )
        }
    }




}
