package expo.modules.kivikeys

import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.HostPromise
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.SecureHardware
import stubs.ShadowCryptoPrompt
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCryptoPrompt::class])
class KiviKeysSealTest {
  private lateinit var keys: ModuleDefinitionData

  @Before
  fun load() {
    SecureHardware.install()
    val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    keys = AppContext(activity).load(File("expo-module.config.json")).first { it.name == "KiviKeys" }
  }

  // Calls seal or open as JS does, then answers the prompt: the user passes, or cancels.
  private fun call(function: String, alias: String, bytes: ByteArray, cancel: Boolean = false): HostPromise {
    val promise = keys.call(function, alias, bytes) as HostPromise
    shadowOf(Looper.getMainLooper()).idle()
    if (cancel) ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled")
    else ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    shadowOf(Looper.getMainLooper()).idle()
    return promise
  }

  private fun sealed(alias: String, data: ByteArray) = call("seal", alias, data).value as ByteArray

  @Test
  fun sealThenOpenGivesTheDataBack() {
    val one = sealed("notes", "one".toByteArray())
    val two = sealed("notes", "two".toByteArray())
    assertArrayEquals("one".toByteArray(), call("open", "notes", one).value as ByteArray)
    assertArrayEquals("two".toByteArray(), call("open", "notes", two).value as ByteArray)
    assertEquals(12 + 3 + 16, one.size)  // IV, data, tag
    assertFalse(one.copyOfRange(0, 12).contentEquals(sealed("notes", "one".toByteArray()).copyOfRange(0, 12)))
  }

  @Test
  fun alteredBytesAnotherAliasAndACancelledPromptReject() {
    val sealed = sealed("notes", "secret".toByteArray())
    val altered = sealed.copyOf().also { it[14] = (it[14] + 1).toByte() }
    assertEquals("E_CRYPTO", call("open", "notes", altered).code)
    assertEquals("E_CRYPTO", call("open", "other", sealed).code)
    assertEquals("E_CANCELLED", call("open", "notes", sealed, cancel = true).code)
  }

  @Test
  fun anAsyncFunctionTakingAListSettlesItsPromise() {
    val promise = HostPromise()
    AsyncFunction16(arrayOf(listOf("notes")), promise)
    assertTrue(promise.settled)
  }
}
