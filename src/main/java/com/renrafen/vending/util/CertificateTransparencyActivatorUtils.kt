package com.renrafen.vending.util

import android.content.Context
import com.renrafen.vending.util.network.models.BaseResponse

/**
 * Decides from the additionalData of the check-app-version answer whether the clients switch to
 * Certificate Transparency. How the server encodes that data for a device is not known here, so
 * no data is taken as valid and the plain clients stay in use.
 */
object CertificateTransparencyActivatorUtils {

    @Suppress("UNUSED_PARAMETER")
    fun checkAdditionalData(response: BaseResponse, context: Context, deviceId: String): Boolean = false
}
