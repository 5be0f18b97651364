package expo.modules.kiviart

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import androidx.fragment.app.FragmentActivity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.HostPromise
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KiviArtTest {
  // A 20x20 square filled with the caller's colour over its whole viewBox.
  private val square = """{"vb":[0,0,20,20],"ops":[{"k":"f","d":"M0 0h20v20H0z"}]}"""
  private lateinit var activity: FragmentActivity
  private lateinit var art: ModuleDefinitionData

  @Before
  fun load() {
    activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    art = AppContext(activity).load(File("expo-module.config.json")).first { it.name == "KiviArt" }
  }

  private fun prepare(name: String, colour: String, w: Int, h: Int) =
    (art.call("prepare", name, colour, w, h, false) as HostPromise).also { assertTrue(it.settled) }.value as Bitmap?

  @Test
  fun prepareDrawsTheDefinedArtInTheColourAtTheSnappedSize() {
    art.call("define", "square", square)
    val red = prepare("square", "#ff0000", 101, 257)!!
    assertEquals(102, red.width); assertEquals(272, red.height)
    assertEquals(Color.RED, red.getPixel(51, 136))
    assertSame(red, prepare("square", "#ff0000", 101, 257))
    val blue = prepare("square", "rgb(0, 0, 255)", 101, 257)!!
    assertNotSame(red, blue); assertEquals(Color.BLUE, blue.getPixel(51, 136))
    assertNull(prepare("undefined", "#ff0000", 10, 10))
    assertNull(prepare("square", "#ff0000", 0, 10))
  }

  @Test
  fun drawsAnswersTrue() {
    assertEquals(true, art.call("draws"))
  }

  @Test
  fun viewDrawsItsArtCentreCroppedAndRedrawsInANewColour() {
    art.call("define", "dot", """{"vb":[0,0,20,20],"fit":"meet","ops":[{"k":"f","d":"M5 5h10v10H5z"}]}""")
    val views = art.views.single()
    val view = views.create(activity)
    views.set(view, "art", "dot"); views.set(view, "color", "#00ff00"); views.set(view, "whole", false)
    fun pixels(): Bitmap {
      view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
      view.layout(0, 0, 300, 200)
      return Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }
    val green = pixels()
    assertEquals(Color.GREEN, green.getPixel(150, 100))
    assertEquals(0, green.getPixel(5, 100))  // meet leaves the sides bare; the dot is centred
    views.set(view, "color", "#0000ff")
    assertEquals(Color.BLUE, pixels().getPixel(150, 100))
  }

  @Test
  fun colourReadsRgbRgbaAndRrggbbaaAndFallsBackToBlack() {
    assertEquals(Color.argb(255, 255, 0, 0), Art.colour("rgb(255, 0, 0)"))
    assertEquals(Color.argb(127, 0, 128, 0), Art.colour("rgba(0, 128, 0, 0.5)"))
    assertEquals(0x80FF0000.toInt(), Art.colour("#ff000080"))
    assertEquals(Color.BLACK, Art.colour("not a colour"))
  }

  @Test
  fun sizeForGivesAWholeSquareSliceTheLargerSideAndSkipsUnknownOps() {
    Art.define("whole", """{"vb":[0,0,20,20],"ops":[{"k":"?"},{"k":"f","d":"M0 0h20v20H0z"}]}""")
    assertEquals(256 to 256, Art.sizeFor("whole", 256, 200, true))
    assertEquals(256 to 200, Art.sizeFor("whole", 256, 200, false))
    assertEquals(Color.RED, Art.bitmap("whole", Color.RED, 20, 20, false)!!.getPixel(10, 10))
    assertNull(Art.sizeFor("nothing", 10, 10, true))
  }
}
