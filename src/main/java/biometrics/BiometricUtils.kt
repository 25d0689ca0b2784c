package biometrics

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.renrafen.vending.R

/** Biometric login on androidx.biometric: whether the device can do it, and the prompt. */
object BiometricUtils {

    /** BiometricManager.BIOMETRIC_SUCCESS when a biometric is enrolled and usable. */
    fun hasBiometricCapabilities(context: Context): Int =
        BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)

    /** The prompt shown over the fragment; its outcome goes to the listener (failed attempts are retried by the prompt itself). */
    fun showBiometricPrompt(
        title: String, subtitle: String, description: String, activity: FragmentActivity, fragment: Fragment,
        listener: BiometricAuthenticationListener, context: Context, confirmationRequired: Boolean
    ) {
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setDescription(description)
            .setNegativeButtonText(context.getString(R.string.generic_cancel))
            .setConfirmationRequired(confirmationRequired)
            .build()
        BiometricPrompt(fragment, ContextCompat.getMainExecutor(activity), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = listener.onSuccess()

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
                listener.onError(errorCode, errString.toString())
        }).authenticate(promptInfo)
    }
}
