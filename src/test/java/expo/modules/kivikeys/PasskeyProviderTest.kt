package expo.modules.kivikeys

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.credentials.CredentialOption
import android.hardware.biometrics.BiometricPrompt
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.OutcomeReceiver
import android.os.Parcelable
import android.service.credentials.CallingAppInfo
import android.service.credentials.CreateCredentialRequest
import android.service.credentials.CredentialProviderService
import android.service.credentials.GetCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.domerrors.InvalidStateError
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException
import androidx.credentials.provider.BeginCreateCredentialResponse
import androidx.credentials.provider.BeginCreatePublicKeyCredentialRequest
import androidx.credentials.provider.BeginGetCredentialRequest
import androidx.credentials.provider.BeginGetCredentialResponse
import androidx.credentials.provider.BeginGetPublicKeyCredentialOption
import androidx.credentials.provider.PendingIntentHandler
import androidx.credentials.provider.ProviderClearCredentialStateRequest
import androidx.credentials.provider.PublicKeyCredentialEntry
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSigningInfo
import stubs.SecureHardware
import stubs.ShadowCryptoPrompt
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.SecretKey

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCryptoPrompt::class])
class PasskeyProviderTest {
  private val type = PublicKeyCredential.TYPE_PUBLIC_KEY_CREDENTIAL
  private val cert = Signature(byteArrayOf(7, 7, 7))
  private lateinit var service: PasskeyProviderService

  @Before
  fun bind() {
    SecureHardware.install()
    service = Robolectric.setupService(PasskeyProviderService::class.java)
  }

  private class Outcome<R, E : Throwable> : OutcomeReceiver<R, E> {
    var result: R? = null; var error: E? = null
    override fun onResult(result: R) { this.result = result }
    override fun onError(error: E) { this.error = error }
  }

  private fun createJson(rp: String = "keyring.example", more: String = "") =
    """{"challenge":"Y2g","rp":{"id":"$rp","name":"keyring"},"user":{"id":"dXNlcg","name":"ana","displayName":"Ana"},""" +
      """"pubKeyCredParams":[{"type":"public-key","alg":-7}]$more}"""
  private fun getJson(rp: String = "keyring.example", more: String = "") = """{"challenge":"Y2g","rpId":"$rp"$more}"""
  private fun b64u(s: String): ByteArray = Base64.getUrlDecoder().decode(s)
  private fun sha256(vararg parts: ByteArray) = MessageDigest.getInstance("SHA-256").apply { parts.forEach(::update) }.digest()

  // The PRF as a relying party checks it: HMAC with the passkey's keystore key over the WebAuthn PRF salt.
  private fun prf(id: String, input: String): String {
    val key = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getKey("passkey.$id.prf", null) as SecretKey
    val out = Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(sha256("WebAuthn PRF".toByteArray(), byteArrayOf(0), b64u(input)))
    return Base64.getUrlEncoder().withoutPadding().encodeToString(out)
  }

  private fun createEntries(json: String) = Outcome<BeginCreateCredentialResponse, CreateCredentialException>().also {
    service.onBeginCreateCredentialRequest(BeginCreatePublicKeyCredentialRequest(json, null, Bundle()), CancellationSignal(), it)
  }.result!!.createEntries

  private fun getEntries(json: String) = Outcome<BeginGetCredentialResponse, GetCredentialException>().also {
    service.onBeginGetCredentialRequest(BeginGetCredentialRequest(listOf(BeginGetPublicKeyCredentialOption(Bundle(), "option", json))), CancellationSignal(), it)
  }.result!!.credentialEntries.map { it as PublicKeyCredentialEntry }

  private fun caller(pkg: String) = CallingAppInfo(pkg, SigningInfo().also {
    Shadow.extract<ShadowSigningInfo>(it).apply { setSignatures(arrayOf(cert)); setPastSigningCertificates(arrayOf(cert)) }
  })

  private val pass = { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
  private val cancel = { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "no") }

  // As Credential Manager does: the request into the entry's Intent, the activity started, the user
  // answering the prompt (null: no prompt is answered); gives the activity's result.
  private fun launch(entry: PendingIntent, key: String, request: Parcelable, answer: (() -> Unit)?): Intent {
    val activity = Robolectric.buildActivity(PasskeyActivity::class.java, Intent(shadowOf(entry).savedIntent).putExtra(key, request)).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    answer?.invoke()
    shadowOf(Looper.getMainLooper()).idle()
    return shadowOf(activity).resultIntent
  }

  private fun create(json: String, pkg: String = service.packageName, answer: (() -> Unit)? = pass) =
    launch(createEntries(createJson()).single().pendingIntent, CredentialProviderService.EXTRA_CREATE_CREDENTIAL_REQUEST,
      CreateCredentialRequest(caller(pkg), type, CreatePublicKeyCredentialRequest(json).credentialData), answer)

  private fun registration(result: Intent) =
    JSONObject((PendingIntentHandler.retrieveCreateCredentialResponse(type, result) as CreatePublicKeyCredentialResponse).registrationResponseJson)

  private fun get(entry: PublicKeyCredentialEntry, json: String, answer: () -> Unit = pass): Intent {
    val option = GetPublicKeyCredentialOption(json)
    return launch(entry.pendingIntent, CredentialProviderService.EXTRA_GET_CREDENTIAL_REQUEST, GetCredentialRequest(caller(service.packageName),
      listOf(CredentialOption.Builder(option.type, option.requestData, option.candidateQueryData).build())), answer)
  }

  private fun assertion(result: Intent) =
    JSONObject((PendingIntentHandler.retrieveGetCredentialResponse(result)!!.credential as PublicKeyCredential).authenticationResponseJson)

  @Test
  fun createEntryOnlyForKeyringExample() {
    val entry = createEntries(createJson()).single()
    assertEquals("kivi, on this phone", entry.accountName)
    assertEquals(0, entry.getPublicKeyCredentialCount())
    assertEquals(PasskeyActivity.CREATE, shadowOf(entry.pendingIntent).savedIntent.action)
    Authenticator.create(service, "keyring.example", "dXNlcg", "ana", "Ana")
    assertEquals(1, createEntries(createJson()).single().getPublicKeyCredentialCount())
    assertTrue(createEntries(createJson(rp = "other.example")).isEmpty())
    assertTrue(createEntries("""{"rp":{"name":"keyring"},"user":{"id":"dXNlcg","name":"ana"}}""").isEmpty())
  }

  @Test
  fun getEntryPerStoredPasskeyNarrowedByAllowCredentials() {
    val ana = Authenticator.create(service, "keyring.example", "YW5h", "ana", "Ana").first
    Authenticator.create(service, "keyring.example", "Ym8", "bo", "Bo")
    val entries = getEntries(getJson())
    assertEquals(listOf("ana", "bo"), entries.map { it.username.toString() })
    assertEquals("Ana · kivi", entries[0].displayName.toString())
    val ids = entries.map { shadowOf(it.pendingIntent).savedIntent.getStringExtra(PasskeyActivity.PASSKEY_ID) }
    assertEquals(2, ids.toSet().size)
    assertEquals(listOf(ana.id), getEntries(getJson(more = ""","allowCredentials":[{"type":"public-key","id":"${ana.id}"}]""")).map {
      shadowOf(it.pendingIntent).savedIntent.getStringExtra(PasskeyActivity.PASSKEY_ID) })
    assertTrue(getEntries(getJson(rp = "other.example")).isEmpty())
  }

  @Test
  fun clearAnswersWithNoError() {
    val outcome = Outcome<Void?, ClearCredentialException>()
    service.onClearCredentialStateRequest(ProviderClearCredentialStateRequest(androidx.credentials.provider.CallingAppInfo(service.packageName, SigningInfo())), CancellationSignal(), outcome)
    assertNull(outcome.error)
  }

  @Test
  fun createRegistersAPasskeyWithANoneAttestationAndPrf() {
    val json = registration(create(createJson(more = ""","extensions":{"prf":{"eval":{"first":"c2FsdA"}}}""")))
    val id = json.getString("id")
    val response = json.getJSONObject("response")
    val attestation = CBORMapper().readTree(b64u(response.getString("attestationObject")))
    assertEquals("none", attestation["fmt"].asText())
    assertEquals(0, attestation["attStmt"].size())
    val authData = attestation["authData"].binaryValue()
    assertArrayEquals(sha256("keyring.example".toByteArray()), authData.copyOfRange(0, 32))
    assertEquals(0x45, authData[32].toInt())
    assertArrayEquals(ByteArray(4), authData.copyOfRange(33, 37))
    assertEquals("4d945aeddbee49c98ff87d5281031dde", authData.copyOfRange(37, 53).joinToString("") { "%02x".format(it) })
    assertArrayEquals(byteArrayOf(0, 32), authData.copyOfRange(53, 55))
    assertArrayEquals(b64u(id), authData.copyOfRange(55, 87))
    val cose = CBORMapper().readTree(authData.copyOfRange(87, authData.size))
    assertEquals(listOf(2, -7, 1), listOf(cose["1"].asInt(), cose["3"].asInt(), cose["-1"].asInt()))
    val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(b64u(response.getString("publicKey")))) as ECPublicKey
    assertEquals(key.w.affineX, BigInteger(1, cose["-2"].binaryValue().also { assertEquals(32, it.size) }))
    assertEquals(key.w.affineY, BigInteger(1, cose["-3"].binaryValue().also { assertEquals(32, it.size) }))
    val clientData = JSONObject(String(b64u(response.getString("clientDataJSON"))))
    assertEquals("webauthn.create", clientData.getString("type"))
    val own = Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(cert.toByteArray()))
    assertEquals("android:apk-key-hash:$own", clientData.getString("origin"))
    assertEquals(prf(id, "c2FsdA"), json.getJSONObject("clientExtensionResults").getJSONObject("prf").getJSONObject("results").getString("first"))
  }

  @Test
  fun createRefusesAnExcludedPasskeyACancelledPromptAnotherPartyAndAStranger() {
    val kept = registration(create(createJson())).getString("id")
    val excluded = PendingIntentHandler.retrieveCreateCredentialException(create(createJson(more = ""","excludeCredentials":[{"type":"public-key","id":"$kept"}]""")))
    assertTrue((excluded as CreatePublicKeyCredentialDomException).domError is InvalidStateError)
    assertTrue(PendingIntentHandler.retrieveCreateCredentialException(create(createJson(), answer = cancel)) is CreateCredentialCancellationException)
    assertEquals("not keyring.example", PendingIntentHandler.retrieveCreateCredentialException(create(createJson(rp = "other.example"), answer = null))!!.errorMessage)
    val stranger = PendingIntentHandler.retrieveCreateCredentialException(create(createJson(), pkg = "com.stranger", answer = null))
    assertTrue(stranger!!.errorMessage.toString().startsWith("kivi keeps passkeys for keyring.example only"))
    assertEquals(1, Authenticator.list(service).size)
  }

  @Test
  fun getSignsAnAssertionThatVerifiesAndRaisesTheSignCount() {
    val registered = registration(create(createJson())).let { it.getString("id") to it.getJSONObject("response").getString("publicKey") }
    val (id, publicKey) = registered
    val prf = ""","extensions":{"prf":{"eval":{"first":"b25l"},"evalByCredential":{"$id":{"first":"dHdv"}}}}"""
    val json = assertion(get(getEntries(getJson()).single(), getJson(more = prf)))
    val response = json.getJSONObject("response")
    val authData = b64u(response.getString("authenticatorData"))
    assertArrayEquals(byteArrayOf(0, 0, 0, 1), authData.copyOfRange(33, 37))
    val verifier = java.security.Signature.getInstance("SHA256withECDSA").apply {
      initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(b64u(publicKey))))
      update(authData); update(sha256(b64u(response.getString("clientDataJSON"))))
    }
    assertTrue(verifier.verify(b64u(response.getString("signature"))))
    assertEquals("dXNlcg", response.getString("userHandle"))
    assertEquals(prf(id, "dHdv"), json.getJSONObject("clientExtensionResults").getJSONObject("prf").getJSONObject("results").getString("first"))
    val again = assertion(get(getEntries(getJson()).single(), getJson()))
    assertArrayEquals(byteArrayOf(0, 0, 0, 2), b64u(again.getJSONObject("response").getString("authenticatorData")).copyOfRange(33, 37))
    assertEquals(2L, Authenticator.list(service).single().signCount)
  }

  @Test
  fun getRefusesACancelledPromptAndAGonePasskey() {
    create(createJson())
    val entry = getEntries(getJson()).single()
    assertTrue(PendingIntentHandler.retrieveGetCredentialException(get(entry, getJson(), cancel)) is GetCredentialCancellationException)
    service.getSharedPreferences("kivi-passkeys", 0).edit().clear().commit()
    assertEquals("that passkey is gone", PendingIntentHandler.retrieveGetCredentialException(get(entry, getJson()) {})!!.errorMessage)
  }
}
