/*
 * Exposes two methods to page JavaScript through @JavascriptInterface, each passing its string
 * argument unchanged to the matching constructor callback.
 */
package gardevex

import android.webkit.JavascriptInterface

/**
 * Bridge between reCAPTCHA JS callbacks and Android.
 */
class AndroidBridge(
    private val onToken: (String) -> Unit,
    private val onError: (String) -> Unit,
) {
    @JavascriptInterface
    fun onRecaptchaToken(token: String) {
        onToken(token)
    }

    @JavascriptInterface
    fun onRecaptchaError(code: String) {
        onError(code)
    }
}
