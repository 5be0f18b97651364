/*
 * Drives the scanner view through the module's own view definition under Robolectric: each test
 * loads the modules named in expo-module.config.json, makes the KiviScanner view, and sets its
 * props by name. It then either feeds preview frames to the shadow of the camera the view holds,
 * or checks that camera's parameters and release. Scanned text reaches the test as (event name,
 * payload) pairs recorded on the AppContext.
 */
package expo.modules.kiviscanner

import android.hardware.Camera
import androidx.fragment.app.FragmentActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ViewDefinition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class KiviScannerTest {
  private lateinit var appContext: AppContext
  private lateinit var views: ViewDefinition<*>
  private lateinit var view: KiviScannerView

  @Before
  fun create() {
    appContext = AppContext(Robolectric.buildActivity(FragmentActivity::class.java).setup().get())
    views = appContext.load(File("expo-module.config.json")).first { it.name == "KiviScanner" }.views.single()
    view = views.create(appContext.currentActivity!!) as KiviScannerView
  }

  // A 640x480 NV21 preview frame: white, with a QR code of [text] drawn into its Y plane.
  private fun frame(text: String?): ByteArray {
    // NV21 is a full-size Y plane followed by a half-size interleaved chroma plane, so 640*480*3/2
    // = 460800 bytes; -1 is 0xFF, so every pixel starts white.
    val frame = ByteArray(640 * 480 * 3 / 2) { -1 }
    // A null text returns the blank frame, which holds no code to find.
    val code = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 400, 400) } ?: return frame
    // Dark modules become 0 in the Y plane at 40 rows down and 120 columns in, which centres the
    // 400x400 code: (640-400)/2 = 120 and (480-400)/2 = 40.
    for (y in 0 until 400) for (x in 0 until 400) if (code[x, y]) frame[(40 + y) * 640 + 120 + x] = 0
    return frame
  }

  @Test
  fun activeScansEachFrameIntoOnText() {
    views.set(view, "active", true)
    val camera = shadowOf(view.camera!!)
    camera.invokePreviewCallback(frame("kivi:one"))
    camera.invokePreviewCallback(frame(null))
    camera.invokePreviewCallback(frame("kivi:two"))
    // The blank middle frame must add no event, so exactly two events are expected, in frame
    // order.
    assertEquals(listOf("onText" to mapOf("text" to "kivi:one"), "onText" to mapOf("text" to "kivi:two")), appContext.events)
  }

  @Test
  fun torchFollowsThePropAndTheCameraIsLetGo() {
    views.set(view, "torch", true)
    views.set(view, "active", true)
    val camera = view.camera!!
    assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.parameters.flashMode)
    views.set(view, "torch", false)
    assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.parameters.flashMode)
    // Turning active off must release the camera; turning it on again gives a new one, which
    // destroying the view must also release.
    views.set(view, "active", false)
    assertTrue(shadowOf(camera).isReleased)
    views.set(view, "active", true)
    val again = view.camera!!
    views.destroy(view)
    assertTrue(shadowOf(again).isReleased)
  }
}
