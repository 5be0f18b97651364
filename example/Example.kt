// The host's part, as a React Native app plays it: loads the modules that expo-module.config.json
// names, through the Expo stand-in, with an AppContext on a FragmentActivity; prints each module's
// name with its functions and views; asks KiviArt whether it draws. Started by the README's command.
import androidx.fragment.app.FragmentActivity
import expo.modules.kotlin.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Example {
  @Test
  fun run() {
    val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    val modules = AppContext(activity).load(File("expo-module.config.json"))
    for (module in modules) {
      println("${module.name}: functions ${module.functionNames}, views ${module.views.map { it.type.simpleName }}")
    }
    println("KiviArt draws: " + modules.first { it.name == "KiviArt" }.call("draws"))
  }
}
