package expo.modules.kivikeys

import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialResponse
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialResponse
import android.os.Looper
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.domerrors.InvalidStateError
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException
import androidx.fragment.app.FragmentActivity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.HostPromise
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ShadowCredentialService
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCredentialService::class])
class KiviKeysPasskeyTest {
  private val create = """{"challenge":"Y2hhbGxlbmdl","rp":{"id":"keyring.example","name":"keyring"},
    "user":{"id":"dXNlcg","name":"ana","displayName":"Ana"},"pubKeyCredParams":[{"type":"public-key","alg":-7}]}"""
  private val get = """{"challenge":"Y2hhbGxlbmdl","rpId":"keyring.example"}"""
  private lateinit var keys: ModuleDefinitionData

  @Before
  fun load() {
    ShadowCredentialService.answer = null
    val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    keys = AppContext(activity).load(File("expo-module.config.json")).first { it.name == "KiviKeys" }
  }

  // The service answers with [answer]; the promise as JS sees it once the main thread has run.
  private fun call(function: String, request: String, answer: Any): HostPromise {
    ShadowCredentialService.answer = answer
    return (keys.call(function, request) as HostPromise).also { shadowOf(Looper.getMainLooper()).idle() }
  }

  private fun registration(prf: String) = CreateCredentialResponse(CreatePublicKeyCredentialResponse(
    """{"id":"Y3JlZA","type":"public-key","response":{},"clientExtensionResults":{"prf":$prf}}""").data)

  private fun assertion(extensions: String) = GetCredentialResponse(Credential(PublicKeyCredential.TYPE_PUBLIC_KEY_CREDENTIAL,
    PublicKeyCredential("""{"id":"Y3JlZA","type":"public-key","response":{"userHandle":"dXNlcg"},"clientExtensionResults":$extensions}""").data))

  @Test
  fun createPasskeyResolvesTheRegistration() {
    val promise = call("createPasskey", create, registration("""{"enabled":true,"results":{"first":"Zmlyc3Q"}}"""))
    assertEquals(mapOf("credentialId" to "Y3JlZA", "prfEnabled" to true, "first" to "Zmlyc3Q"), promise.value)
  }

  @Test
  fun getPasskeyResolvesTheAssertion() {
    val promise = call("getPasskey", get, assertion("""{"prf":{"results":{"first":"Zmlyc3Q"}}}"""))
    assertEquals(mapOf("first" to "Zmlyc3Q", "credentialId" to "Y3JlZA", "userHandle" to "dXNlcg"), promise.value)
  }

  @Test
  fun createPasskeyWithoutAFirstResultCancelledOrExcluded() {
    assertEquals(mapOf("credentialId" to "Y3JlZA", "prfEnabled" to true), call("createPasskey", create, registration("""{"enabled":true}""")).value)
    assertEquals("E_CANCELLED", call("createPasskey", create, CreateCredentialException(CreateCredentialException.TYPE_USER_CANCELED, "no")).code)
    val excluded = CreatePublicKeyCredentialDomException(InvalidStateError(), "kept").type
    assertEquals("E_EXCLUDED", call("createPasskey", create, CreateCredentialException(excluded, "kept")).code)
  }

  @Test
  fun getPasskeyWithoutPrfOrWithoutAPasskeyRejects() {
    assertEquals("E_NO_PRF", call("getPasskey", get, assertion("{}")).code)
    assertEquals("E_NO_PASSKEY", call("getPasskey", get, GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "none")).code)
  }
}
