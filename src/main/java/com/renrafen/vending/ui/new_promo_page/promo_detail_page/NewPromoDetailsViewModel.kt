package com.renrafen.vending.ui.new_promo_page.promo_detail_page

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
import com.renrafen.vending.SmartVendingApplication
import com.renrafen.vending.manager.preferences.SharedPreferenceManager
import com.renrafen.vending.ui.activity.MainPageActivity
import com.renrafen.vending.ui.base.BaseViewModel
import com.renrafen.vending.ui.connection.ConnectionActivity
import com.renrafen.vending.ui.new_promo_page.utils.PromoUtils
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.util.OSUtils
import com.renrafen.vending.util.network.SmartVendingClient
import com.renrafen.vending.util.os.SettingsHelper
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What the promo details page shows of one promo. */
data class NewPromoDetailModel(
    val promoTitle: String?,
    val isExpired: Boolean?,
    val promoStartTime: String?,
    val promoExpireTime: String?,
    val promoOffices: List<String>?,
    val promoDescription: String?,
    val promoType: String?,
    val promoIsUsable: Boolean?,
    val promoAmount: Double?
)

/**
 * The promo details page: the promo the user opened (PromoUtils.clickedItem), read from the
 * current wallet's promos, and the search for a machine where it can be used. A null
 * bluetoothAdapter counts as Bluetooth off.
 */
@HiltViewModel
class NewPromoDetailsViewModel @Inject constructor(
    private val promoUtils: PromoUtils,
    private val bluetoothAdapter: BluetoothAdapter?
) : BaseViewModel() {

    val setPage: MutableLiveData<Event<NewPromoDetailModel>> by lazy { MutableLiveData() }
    val closeNavigation: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }
    val launchBleLauncherRequest: MutableLiveData<Intent> by lazy { MutableLiveData() }
    val launchLocationPermissionRequest: MutableLiveData<String> by lazy { MutableLiveData() }

    /** A promo that is gone from the wallet's list (or a failed call) shows an alert that closes the page. */
    suspend fun initialize() {
        val promoId = promoUtils.clickedItem
        val response = withContext(Dispatchers.IO) {
            runCatching { SmartVendingClient.getPromo(SmartVendingApplication.appContext).blockingGet() }.getOrNull()
        }
        val promo = response?.promo?.firstOrNull { it.promoId == promoId }
        if (promo == null) {
            showGenericErrorAlert { closeNavigation.postValue(Event(Unit)) }
            return
        }
        // The promo list gives no start time and no offices.
        val expired = promo.promoExpireTime?.toLongOrNull()?.let { it < System.currentTimeMillis() } ?: false
        setPage.postValue(Event(NewPromoDetailModel(promo.promoTitle, expired, null, promo.promoExpireTime, null,
            promo.promoDescription, promo.promoType, !expired, promo.promoRewardAmount?.toDoubleOrNull())))
    }

    /** The search starts unless an interactive notification is being handled. */
    fun connectionNavigation(context: Context, activity: Activity) {
        if (!SharedPreferenceManager.get().getBoolean("EXE_INTERACTIVE_NOTIFICATION", false)) searchVM(context, activity)
    }

    /** Permissions first, then Bluetooth; with both, the connection screen (asking again when location, airplane mode or internet are not right). */
    fun searchVM(context: Context, activity: Activity) {
        when {
            hasMultiplePermissions(context) && checkBlueToothStatus() ->
                goToConnectionActivity(!(SettingsHelper.getLocationMode(context) != 0 && !isAeroModeOn(context)
                        && OSUtils.hasInternetConnection(context)), false, activity)
            !hasMultiplePermissions(context) -> launchLocationPermissionRequest.postValue(Manifest.permission.ACCESS_FINE_LOCATION)
            else -> launchBleLauncherRequest.postValue(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        }
    }

    /** Request code 88, as the main page expects. */
    fun goToConnectionActivity(startWithPermissionRequest: Boolean, isFromTapNfc: Boolean, activity: Activity) {
        activity.startActivityForResult(ConnectionActivity.getConnectionNavigationIntent(activity, null, null,
            if (startWithPermissionRequest) true else null, isFromTapNfc), MainPageActivity.CONNECTION_RC)
    }

    /** From API 31 BLUETOOTH_SCAN is needed as well as fine location. */
    fun hasMultiplePermissions(context: Context): Boolean =
        granted(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || granted(context, Manifest.permission.BLUETOOTH_SCAN))

    fun hasNearDevicesPermission(context: Context?): Boolean =
        context != null && granted(context, Manifest.permission.BLUETOOTH_SCAN)

    fun checkBlueToothStatus(): Boolean = bluetoothAdapter?.isEnabled ?: false

    private fun isAeroModeOn(context: Context): Boolean =
        Settings.System.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0

    private fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
