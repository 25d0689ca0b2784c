package com.renrafen.vending.util.os

import android.content.Context
import android.provider.Settings

object SettingsHelper {

    /**
     * The device's location mode (Settings.Secure.LOCATION_MODE_*); off when it can't be read.
     */
    @JvmStatic
    fun getLocationMode(context: Context?): Int =
        if (context == null) Settings.Secure.LOCATION_MODE_OFF
        else Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF)
}
