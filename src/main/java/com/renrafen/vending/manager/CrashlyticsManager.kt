package com.renrafen.vending.manager

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.renrafen.vending.ui.utils.ErrorMessage

/**
 * Reports to Crashlytics: exceptions, the error messages shown full screen, and the generic errors
 * of the login and sign-up flows with their error code and tag.
 */
object CrashlyticsManager {

    fun reportException(e: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(e)
    }

    fun sendFullscreenMessage(message: ErrorMessage) {
        FirebaseCrashlytics.getInstance().recordException(message)
    }

    fun sendLogForGenericError(e: Throwable, errorCode: String, tag: String) {
        FirebaseCrashlytics.getInstance().log("$errorCode $tag")
        FirebaseCrashlytics.getInstance().recordException(e)
    }
}
