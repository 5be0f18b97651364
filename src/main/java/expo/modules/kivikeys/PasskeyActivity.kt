package expo.modules.kivikeys

import android.content.Intent
import android.os.Bundle
import android.util.Base64
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.exceptions.domerrors.InvalidStateError
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException
import androidx.credentials.provider.CallingAppInfo
import androidx.credentials.provider.PendingIntentHandler
import androidx.fragment.app.FragmentActivity
import org.json.JSONObject
import java.net.URI
import java.security.MessageDigest

/**
 * The credential ceremony for the app's own relying party, and for nothing else.
 * The caller is checked here: the relying party's passkeys are served to kivi
 * itself and to the browsers listed as privileged whose origin lies on the
 * relying party's domain, and to no one else.
 * The challenge and the PRF inputs are the caller's own bytes, relayed, never
 * rewritten.
 */
class PasskeyActivity : FragmentActivity() {

  /**
   * Any other action finishes with no result set.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    when (intent.action) {
      CREATE -> create()
      GET -> get()
      else -> finish()
    }
  }

  private fun create() {
    val req = PendingIntentHandler.retrieveProviderCreateCredentialRequest(intent)
      ?: return finish()
    val publicKey = req.callingRequest as? CreatePublicKeyCredentialRequest
      ?: return finish()
    // Errors are still sent with RESULT_OK, because the exception travels inside the Intent
    // through PendingIntentHandler.
    val abort = { e: Exception ->
      val data = Intent()
      PendingIntentHandler.setCreateCredentialException(data, e as? CreateCredentialException ?: CreateCredentialUnknownException(e.message))
      setResult(RESULT_OK, data)
      finish()
    } //any other exception is reported as a CreateCredentialUnknownException
    val origin = origin(req.callingAppInfo)
      ?: return abort(CreateCredentialUnknownException("kivi keeps passkeys for keyring.example only, for kivi and browsers it knows"))

    val options = JSONObject(publicKey.requestJson)
    val rpId = options.getJSONObject("rp").getString("id")
    // A register for another RP is refused as an ordinary failure
    return if (rpId != "keyring.example") {
      abort(CreateCredentialUnknownException("not keyring.example"))
    } else {
      //refuse when a passkey already kept for this RP is among the excluded credentials
      val kept = options.optJSONArray("excludeCredentials")?.let { arr ->
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("id") }
      }.orEmpty().toSet()
      // The exclusion match is worked out before the prompt but reported only after it succeeds. A
      // cancelled prompt still yields a cancellation, never InvalidStateError.
      val already = Authenticator.list(this).any { it.rpId == "keyring.example" && it.id in kept }

      afterPrompt("Make your keyring.example passkey", { abort(CreateCredentialCancellationException()) }, {
        if (already) {
          abort(CreatePublicKeyCredentialDomException(
            domError = InvalidStateError(),
            errorMessage = "kivi already keeps a passkey for this keyring.example"
          ))
        } else try {
          val account = options.getJSONObject("user")
          val userId = account.getString("id")
          val userName = account.optString("name")
          val userDisplay = account.optString("displayName")
          val (passkey, key) = Authenticator.create(this, "keyring.example", userId, userName, userDisplay)

          //prf extension: evaluate only the first input, when one is given
          val first = options.optJSONObject("extensions")?.optJSONObject("prf")?.optJSONObject("eval")?.optString("first")?.takeIf { it.isNotEmpty() }
          val prf = first?.let { Authenticator.prf(passkey, Authenticator.fromB64u(it)) }

          // A null clientDataHash means the caller built no client data, so it is made here with
          // the checked origin. When a hash is given, clientDataJson stays null.
          val clientDataJson = if (publicKey.clientDataHash == null) {
            Authenticator.clientData("webauthn.create", options.getString("challenge"), origin)
          } else null

          val data = Intent()
          PendingIntentHandler.setCreateCredentialResponse(data, CreatePublicKeyCredentialResponse(
            Authenticator.registration(passkey, key, clientDataJson, prf)
          ))
          setResult(RESULT_OK, data)
          finish()
        } catch (e: Exception) {
          abort(e)
        }
      })
    }
  }

  private fun get() {
    val req = PendingIntentHandler.retrieveProviderGetCredentialRequest(intent)
      ?: return finish()
    // Only the first public-key option is served; with none, the activity finishes without a
    // result.
    val option = req.credentialOptions.filterIsInstance<GetPublicKeyCredentialOption>().firstOrNull()
      ?: return finish()
    val abort = { e: Exception ->
      val data = Intent()
      PendingIntentHandler.setGetCredentialException(data, e as? GetCredentialException ?: GetCredentialUnknownException(e.message))
      setResult(RESULT_OK, data)
      finish()
    } //any other exception is reported as a GetCredentialUnknownException

    // The passkey is the one picked in the selector, passed by id in the PASSKEY_ID extra.
    val passkey = Authenticator.list(this)
      .firstOrNull { it.id == intent.getStringExtra(PASSKEY_ID) }
      ?: return abort(GetCredentialUnknownException("that passkey is gone"))

    val origin = origin(req.callingAppInfo)
      ?: return abort(GetCredentialUnknownException("kivi answers for keyring.example only, for kivi and browsers it knows"))

    val options = JSONObject(option.requestJson)
    afterPrompt("Use your keyring.example passkey", { abort(GetCredentialCancellationException()) }, {
      try {
        // An evalByCredential entry for this passkey's id overrides the general eval. Only "first"
        // is evaluated.
        val prf = options.optJSONObject("extensions")?.optJSONObject("prf")?.let { request ->
          (request.optJSONObject("evalByCredential")?.optJSONObject(passkey.id) ?: request.optJSONObject("eval"))
            ?.optString("first")?.takeIf { it.isNotEmpty() }?.let { Authenticator.prf(passkey, Authenticator.fromB64u(it)) }
        }

        val clientDataJson = if (option.clientDataHash == null) {
          Authenticator.clientData("webauthn.get", options.getString("challenge"), origin)
        } else null
        // The !! holds, because clientDataJson is built exactly when clientDataHash is null.
        val clientDataHash = option.clientDataHash ?: Authenticator.hash(clientDataJson!!)

        val data = Intent()
        val response = Authenticator.assertion(this, passkey, clientDataHash, clientDataJson, prf)
        PendingIntentHandler.setGetCredentialResponse(
          data, GetCredentialResponse(PublicKeyCredential(response))
        )
        setResult(RESULT_OK, data)
        finish()
      } catch (e: Exception) {
        abort(e)
      }
    })
  }

  //Runs then after a successful biometric or device-credential prompt, fail on a prompt error.
  private fun afterPrompt(title: String, fail: () -> Unit, then: () -> Unit) {
    // Only onAuthenticationError ends the prompt, and every such error is reported as a
    // cancellation. A rejected fingerprint leaves the prompt open for another try.
    BiometricPrompt(this, ContextCompat.getMainExecutor(this), object : BiometricPrompt.AuthenticationCallback() {
      override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = then()
      override fun onAuthenticationError(code: Int, message: CharSequence) = fail()
    }).authenticate(BiometricPrompt.PromptInfo.Builder()
      .setTitle(title)
      .setSubtitle("keyring.example · kept by kivi")
      .setAllowedAuthenticators(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
      .build())
  }

  /**
   * who gets to call a passkey, and as which origin it may sign.
   * A privileged browser signs as its own origin, if that lies on the relying
   * party's domain or a subdomain of it; kivi itself signs as its apk key hash.
   * Anyone else gets null.
   */
  private fun origin(app: CallingAppInfo): String? {
    //a browser listed in privileged_browsers is given its origin by getOrigin
    val json = runCatching { resources.openRawResource(R.raw.privileged_browsers).bufferedReader().use { it.readText() } }.getOrNull()
    // Any failure to read the list or to resolve an origin gives null here, so the caller falls
    // through to the own-package check.
    val origin = json?.let { runCatching { app.getOrigin(it) }.getOrNull() }
    if (origin != null) {
      //only origins on the relying party's domain or its subdomains are accepted
      val host = runCatching { URI(origin).host }.getOrNull() ?: return null
      return if (host == "keyring.example" || host.endsWith(".keyring.example")) origin.trimEnd('/') else null
    }

    //otherwise only kivi itself, identified by the hash of its signing certificate
    if (app.packageName != packageName) return null
    // The first certificate in the rotation history is used. When there is no history, the first
    // current signer is used instead.
    val signer = app.signingInfoCompat.signingCertificateHistory.ifEmpty { app.signingInfoCompat.apkContentsSigners }
      .firstOrNull() ?: return null
    // A 32-byte SHA-256 digest becomes 43 base64url characters, with no padding.
    return "android:apk-key-hash:" + encodeBase64Url(MessageDigest.getInstance("SHA-256").digest(signer.toByteArray()))
  }

  private fun encodeBase64Url(bytes: ByteArray): String =
    Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

  companion object {
    const val PASSKEY_ID = "passkey"
    const val CREATE = "id.wellknown.kivi.passkey.CREATE"
    const val GET = "id.wellknown.kivi.passkey.GET"
  }
}
