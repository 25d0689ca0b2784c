package biometrics

/** The outcome of a biometric prompt. */
interface BiometricAuthenticationListener {
    fun onSuccess()
    fun onError(errorCode: Int, errorMessage: String)
}
