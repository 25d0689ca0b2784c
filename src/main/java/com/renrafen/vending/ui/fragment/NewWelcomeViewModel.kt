package com.renrafen.vending.ui.fragment

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.renrafen.vending.manager.preferences.SharedPreferenceManager
import com.renrafen.vending.ui.utils.Event

/**
 * Asks, once per welcome screen, for the permission to post notifications (Android 13 and
 * later). When it stays denied after the request, the screen is told to point the user to the
 * app's settings, until the user has seen that notice (POST_NOTIFICATION_ALERT).
 */
class NewWelcomeViewModel : ViewModel() {

    val checkPermission: MutableLiveData<Event<String>> by lazy { MutableLiveData() }
    val appSettingsNavigation: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }

    private var permissionRequested = false

    fun initialize(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val permission = Manifest.permission.POST_NOTIFICATIONS
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) return
        if (SharedPreferenceManager.get().getBoolean("POST_NOTIFICATION_ALERT", false)) return
        if (!permissionRequested) {
            permissionRequested = true
            checkPermission.value = Event(permission)
        } else {
            appSettingsNavigation.value = Event(Unit)
        }
    }
}
