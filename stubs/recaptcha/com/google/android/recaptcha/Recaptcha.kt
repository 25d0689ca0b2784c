/*
 * Stand-in for Google reCAPTCHA Enterprise (com.google.android.recaptcha), which no registry here
 * serves: the client hands back a token made from the action it executes.
 */
package com.google.android.recaptcha

import android.app.Application

object Recaptcha {
    suspend fun fetchClient(application: Application, siteKey: String): RecaptchaClient = RecaptchaClient(siteKey)
}

class RecaptchaClient internal constructor(private val siteKey: String) {
    suspend fun execute(action: RecaptchaAction, timeout: Long = 10000L): Result<String> =
        Result.success("$siteKey:${action.action}")
}

class RecaptchaAction private constructor(val action: String) {
    companion object {
        fun custom(customAction: String) = RecaptchaAction(customAction)
    }
}

enum class RecaptchaErrorCode { UNKNOWN_ERROR, NETWORK_ERROR, INVALID_SITEKEY }

class RecaptchaException(val errorCode: RecaptchaErrorCode, val errorMessage: String) : Exception(errorMessage)
