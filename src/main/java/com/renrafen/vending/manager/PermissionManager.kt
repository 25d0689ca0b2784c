package com.renrafen.vending.manager

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/** Whether the runtime permissions the connection screens need are granted. */
class PermissionManager @Inject constructor(@ApplicationContext private val context: Context) {

    fun checkPermissionState(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun hasGpsPermission(): Boolean = checkPermissionState(Manifest.permission.ACCESS_FINE_LOCATION)

    /** "Nearby devices" is a runtime permission from Android 12 on; before, it is always held. */
    fun hasNearDevicesPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || checkPermissionState(Manifest.permission.BLUETOOTH_SCAN)

    fun hasMultiplePermission(): Boolean = hasGpsPermission() && hasNearDevicesPermission()
}
