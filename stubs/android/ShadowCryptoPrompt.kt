// Stand-in for the biometric sensor (a device): Robolectric's ShadowBiometricPrompt runs the
// prompt, but its success result drops the CryptoObject; this one hands the prompt's own back.
package stubs

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBiometricPrompt
import java.util.concurrent.Executor

@Implements(BiometricPrompt::class)
class ShadowCryptoPrompt : ShadowBiometricPrompt() {
  @Implementation
  override fun authenticate(crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor,
                            callback: BiometricPrompt.AuthenticationCallback) {
    super.authenticate(crypto, cancel, executor, object : BiometricPrompt.AuthenticationCallback() {
      override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
        callback.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult(crypto, result.authenticationType))
      override fun onAuthenticationError(code: Int, message: CharSequence) = callback.onAuthenticationError(code, message)
      override fun onAuthenticationFailed() = callback.onAuthenticationFailed()
    })
  }
}
