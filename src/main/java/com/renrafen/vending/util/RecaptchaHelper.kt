/*
 * Runs a reCAPTCHA check inside a coroutine scope supplied by the caller. It fetches a client for
 * the API key, executes a custom action named after an Actions entry, and returns the token or the
 * failure through callbacks, each posted on the Main dispatcher. A RecaptchaException thrown while
 * fetching or executing is also sent to CrashlyticsManager.
 */
package com.renrafen.vending.util

import android.app.Application
import com.google.android.recaptcha.Recaptcha
import com.google.android.recaptcha.RecaptchaAction
import com.google.android.recaptcha.RecaptchaException
import com.renrafen.vending.manager.CrashlyticsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object RecaptchaHelper {

  enum class Actions{
    SET_PHONE_NUMBER, GET_PINCODE, USER_REGISTRATION
  }
  fun validateRecaptchaAndProceed(
    recaptchaScope: CoroutineScope,
    apiKey: String,
    action: Actions,
    application: Application,
    onSuccess: (String) -> Unit, onError: (Throwable) -> Unit
  ) {
    recaptchaScope.launch {
      try {
        val client = Recaptcha.fetchClient(application, apiKey)

        // The action label is the enum constant's name, for example GET_PINCODE.
        val result = client.execute(RecaptchaAction.custom(action.name))
        if (result.isSuccess) {
          val token = result.getOrThrow()
          recaptchaScope.launch(Dispatchers.Main) {
            onSuccess(token)
          }
        }

        result.exceptionOrNull()?.let {
          recaptchaScope.launch(Dispatchers.Main) {
            onError(it)
          }
        }

      } catch (e: RecaptchaException) {
        recaptchaScope.launch(Dispatchers.Main) {
          onError(e)
        }
        CrashlyticsManager.reportException(e)
      }
    }
  }
}
