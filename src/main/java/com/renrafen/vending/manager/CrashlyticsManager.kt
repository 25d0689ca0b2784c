package com.renrafen.vending.manager

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.ui.utils.ErrorMessage

/**
 * Reports to Crashlytics: exceptions, the error messages shown full screen, and the generic errors
 * of the login and sign-up flows with their error code and tag, each tied to the logged user.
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

    fun setCrashlyticsUserInfo(context: Context) {
        FirebaseCrashlytics.getInstance().setUserId(UserDAO.getUserId())
    }
}
