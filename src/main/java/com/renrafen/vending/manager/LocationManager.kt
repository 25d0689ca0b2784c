package com.renrafen.vending.manager

import android.content.Context
import androidx.core.location.LocationManagerCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/** Whether the device's location service is on (BLE scans find nothing without it). */
class LocationManager @Inject constructor(@ApplicationContext private val context: Context) {

    fun checkLocationSettingsEnabled(): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? android.location.LocationManager
        return manager != null && LocationManagerCompat.isLocationEnabled(manager)
    }
}
