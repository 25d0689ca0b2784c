/*
 * Bundles the challenge HTML and action with success, error and cancel callbacks for one reCAPTCHA
 * challenge.
 */
package alleria

data class RecaptchaChallengeObject(val html: String, val action: String?, val onSuccess: (token: String) -> Unit, val onError: () -> Unit, val onCancel: () -> Unit)
