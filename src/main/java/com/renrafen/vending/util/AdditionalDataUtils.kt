package com.renrafen.vending.util

import android.content.Context

/**
 * Security check of the additionalData a login answer may carry; when it fails the app closes.
 * An answer without it passes. How the server signs the data is not known here, so data that is
 * present cannot be verified and fails the check.
 */
object AdditionalDataUtils {

    @Suppress("UNUSED_PARAMETER")
    fun checkAdditionalData(additionalData: String?, context: Context): Boolean = additionalData == null
}
