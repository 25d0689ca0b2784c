/*
 * Builds the shared query parameters for network calls, each taken from a small compose method
 * backed by the app signature, a checksum, the device id, the default locale, the clock or the
 * logged user. Both map builders call the same seven composers, and the user variant adds the user
 * id.
 */
package com.renrafen.vending.util.network

import android.content.Context
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.util.OSUtils
import com.renrafen.vending.util.TamperCheck
import java.util.Locale

class RequestHelper(private val context: Context) {

    // Helper methods that compose the common query params of a network call
    fun composeBaseQueryParam(): Map<String, String> =
        hashMapOf<String, String>().apply {
            this["brand"] = composeBrandParam()
            this["appVersion"] = composeAppVersionParam()
            this["appKey"] = composeAppKeyParam()
            this["deviceId"] = composeDeviceIdParam()
            this["language"] = composeLanguageParam()
            this["appCrc"] = composeAppCrcParam()
            this["clientTimestamp"] = composeClientTimestampParam()
        }

    /**
     * Holds the same seven entries as composeBaseQueryParam plus "userId", which is read from
     * UserDAO at the time of the call.
     */
    fun composeBaseQueryParamWithUser(): Map<String, String> =
        hashMapOf<String, String>().apply {
            this["brand"] = composeBrandParam()
            this["appVersion"] = composeAppVersionParam()
            this["appKey"] = composeAppKeyParam()
            this["deviceId"] = composeDeviceIdParam()
            this["language"] = composeLanguageParam()
            this["appCrc"] = composeAppCrcParam()
            this["clientTimestamp"] = composeClientTimestampParam()
            this["userId"] = composeUserIdParam()
        }

    fun composeAppVersionParam() = "A_5.4.9"

    fun composeBrandParam() = "99"

    fun composeAppKeyParam(): String = TamperCheck.getAppSignature(context)

    fun composeDeviceIdParam(): String = OSUtils.getDeviceId(context)

    /**
     * Uppercases the default locale's language code with the root locale, so "en" becomes "EN"
     * whatever the device's own casing rules are.
     */
    fun composeLanguageParam() = Locale.getDefault().language.uppercase(Locale.ROOT)

    fun composeAppCrcParam() = TamperCheck.getCrc(context.applicationContext).toString()

    fun composeClientTimestampParam() = System.currentTimeMillis().toString()

    fun composeUserIdParam(): String = UserDAO.getLoggedUserId()

}
