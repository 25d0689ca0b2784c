package notification

import android.content.Context
import com.renrafen.vending.manager.CrashlyticsManager
import com.renrafen.vending.manager.preferences.SharedPreferenceManager
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.service.ServiceIndentificator
import com.renrafen.vending.util.network.SmartVendingClient
import io.reactivex.schedulers.Schedulers

/**
 * Sends the server the device's push token (stored under PUSH_TOKEN by the push service) with the
 * channel that delivers it. No push service is reachable here, so there is no token and none is sent.
 */
object PushNotificationManager {

    fun sendPushTokenToServer(context: Context) {
        val token = SharedPreferenceManager.get().getString("PUSH_TOKEN", null) ?: return
        val channel = ServiceIndentificator.checkInstalledService(context)?.name ?: return
        SmartVendingClient.setPushToken(context, UserDAO.getUserId(), token, channel)
            .subscribeOn(Schedulers.io())
            .subscribe({}, { CrashlyticsManager.reportException(it) })
    }
}
