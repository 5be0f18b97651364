package expo.modules.kiviscanner

import android.content.Context
import android.hardware.Camera
import android.view.SurfaceView
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

// Shows the camera's preview and sends onText with the text of each QR code seen in its frames.
@Suppress("DEPRECATION")  // android.hardware.Camera: preview frames as NV21 bytes
class KiviScannerView(context: Context, appContext: AppContext) : ExpoView(context, appContext), Camera.PreviewCallback {
  private val onText by EventDispatcher()
  private val preview = SurfaceView(context).also { addView(it) }
  private val reader = QRCodeReader()
  internal var camera: Camera? = null  // open while active
    private set
  private lateinit var frameSize: Camera.Size  // of the preview frames, read once the camera opens

  /** True opens the camera and scans; false stops and lets the camera go. */
  var active = false
    set(on) {
      if (on == field) return
      field = on
      if (on) open() else close()
    }

  /** The torch follows this now if the camera is open, else once it opens. */
  var torch = false
    set(on) { field = on; camera?.let { light(it) } }

  private fun open() {
    camera = Camera.open().also {
      light(it)
      frameSize = it.parameters.previewSize
      it.setPreviewDisplay(preview.holder)
      it.setPreviewCallback(this)
      it.startPreview()
    }
  }

  private fun close() {
    camera?.apply { stopPreview(); setPreviewCallback(null); release() }
    camera = null
  }

  private fun light(camera: Camera) {
    camera.parameters = camera.parameters.apply {
      flashMode = if (torch) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
    }
  }

  // The Y plane at the head of an NV21 frame is the grey image that ZXing reads.
  override fun onPreviewFrame(data: ByteArray, camera: Camera) {
    val size = frameSize
    val image = BinaryBitmap(HybridBinarizer(PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)))
    try {
      onText(mapOf("text" to reader.decode(image).text))
    } catch (_: ReaderException) {
      // no code in this frame
    } finally {
      reader.reset()
    }
  }
}
