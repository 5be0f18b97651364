/*
 * Turns the Credential Manager's answer to a passkey sign-in into a promise outcome. It rejects
 * when the credential is not a passkey or carries no PRF result. Otherwise it resolves with the
 * first PRF result, the credential id and, only when non-empty, the user handle.
 */
package expo.modules.kivikeys

import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialResponse
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException

import expo.modules.kotlin.Promise

import org.json.JSONObject

internal class PasskeyGetCallback(private val promise: Promise) :
  CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {

  override fun onResult(result: GetCredentialResponse) {
    // The safe cast sends other credential kinds to the E_NO_PASSKEY rejection rather than
    // throwing.
    val passkey = result.credential as? PublicKeyCredential
    if (passkey == null) {
      promise.reject("E_NO_PASSKEY", "not a passkey", null)
      return
    }
    val json = JSONObject(passkey.authenticationResponseJson)
    val prf = json.optJSONObject("clientExtensionResults")?.optJSONObject("prf")
    val first = prf?.optJSONObject("results")?.optString("first")
    // This catches both a missing prf path (null) and an empty string, so a resolved map always
    // carries a non-empty first.
    if (first.isNullOrEmpty()) {
      promise.reject("E_NO_PRF", "the passkey provider didn't return a PRF result", null)
      return
    }
    // An empty userHandle is dropped like a missing one, so the key appears only with a value.
    val userHandle = json.optJSONObject("response")?.optString("userHandle")?.takeIf { it.isNotEmpty() }
    val credential = if (userHandle != null) {
      mapOf("first" to first, "credentialId" to json.optString("id"), "userHandle" to userHandle)
    } else {
      mapOf("first" to first, "credentialId" to json.optString("id"))
    }
    promise.resolve(credential)
  }

  /**
   * Code and message come from parallel when blocks that must stay in step; cancellation gives
   * E_CANCELLED, no credential gives E_NO_PASSKEY, and anything else E_PASSKEY.
   */
  override fun onError(e: GetCredentialException) = promise.reject(
    when (e) {
      is GetCredentialCancellationException -> "E_CANCELLED"
      is NoCredentialException -> "E_NO_PASSKEY"
      else -> "E_PASSKEY"
    },
    when (e) {
      is GetCredentialCancellationException -> "cancelled"
      is NoCredentialException -> "no keyring.example passkey on this phone"
      else -> e.message ?: e.type
    },
    e,
  )
}
