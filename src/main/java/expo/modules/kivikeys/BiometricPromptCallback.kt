package expo.modules.kivikeys

import androidx.biometric.BiometricPrompt
import expo.modules.kotlin.Promise
import javax.crypto.Cipher

/**
 * Resolves the [promise] with the data produced by [use] once the user has authenticated.
 *
 * [use] receives the cipher from the prompt's crypto object (`CryptoObject`). Any exception from [use]
 * (the hardware refusing, a corrupt blob, ...) is reported as an `E_CRYPTO` rejection rather than a hang.
 *
 * Rejection messages carry only the exception's name and message.
 */
internal class BiometricPromptCallback(
    private val promise: Promise,
    private val use: (Cipher) -> ByteArray,
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        try {
            // A prompt without a crypto object or cipher throws NullPointerException here, which
            // is caught below and rejected as E_CRYPTO.
            val cipher = result.cryptoObject!!.cipher!!
            promise.resolve(use(cipher))
        } catch (e: Exception) {
            // With no message the suffix is empty, giving "(IllegalStateException)" rather than a
            // trailing colon.
            val reason = e.message?.let { ": $it" }.orEmpty()
            promise.reject(
                "E_CRYPTO",
                "the secure hardware refused (${e.javaClass.simpleName}$reason)",
                e,
            )
        }
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        val code = when (errorCode) {
            // Both user cancellation and the negative button count as cancelled; every other code
            // becomes E_AUTH.
            BiometricPrompt.ERROR_USER_CANCELED, BiometricPrompt.ERROR_NEGATIVE_BUTTON -> "E_CANCELLED"
            else -> "E_AUTH"
        }
        // No cause is attached, only the platform's error text.
        promise.reject(code, errString.toString(), null)
    }
}
