/*
 * Turns the Credential Manager's answer to a passkey registration into a promise outcome. On
 * success it parses the registration JSON and resolves with a credential id, a PRF flag and an
 * optional first PRF result. On failure it rejects with a code and message chosen by exception
 * type.
 */
package expo.modules.kivikeys

import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.domerrors.InvalidStateError
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException

import expo.modules.kotlin.Promise

import org.json.JSONObject

/** InvalidStateError on registration is reported as E_EXCLUDED. */
internal class PasskeyCreateCallback(private val promise: Promise) :
  CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> {

  override fun onResult(result: CreateCredentialResponse) {
    // The cast assumes a public-key response, so any other response type throws here; a missing id
    // becomes an empty string through optString.
    val json = JSONObject((result as CreatePublicKeyCredentialResponse).registrationResponseJson)
    val prf = json.optJSONObject("clientExtensionResults")?.optJSONObject("prf")
    // An empty first result counts as absent, so it neither enables PRF nor appears in the map.
    val first = prf?.optJSONObject("results")?.optString("first")?.takeIf { it.isNotEmpty() }
    val registration = mutableMapOf<String, Any>(
      "credentialId" to json.optString("id"),
      // PRF counts as enabled when the provider says so or already returned a first result.
      "prfEnabled" to (prf?.optBoolean("enabled") == true || first != null),
    )
    // The key is added only for a non-empty result, so callers must treat first as optional.
    first?.let { registration["first"] = it }
    promise.resolve(registration)
  }

  /**
   * Code and message come from two matching when blocks, so a new case must go into both;
   * unmatched errors fall back to the exception message, or its type when the message is null.
   */
  override fun onError(e: CreateCredentialException) = promise.reject(
    when (e) {
      is CreateCredentialCancellationException -> "E_CANCELLED"
      is CreatePublicKeyCredentialDomException ->
        if (e.domError is InvalidStateError) "E_EXCLUDED" else "E_PASSKEY"
      else -> "E_PASSKEY"
    },
    when (e) {
      is CreateCredentialCancellationException -> "cancelled"
      is CreatePublicKeyCredentialDomException ->
        if (e.domError is InvalidStateError) "this passkey provider already keeps one of your keyring.example passkeys"
        else e.message ?: e.type

      else -> e.message ?: e.type
    },
    e,
  )
}
