// Stand-in for the Expo modules runtime's AppContext (expo-modules-core): the app's current
// activity, the host's loading of the modules that expo-module.config.json names, and the view
// events that reach JS.
package expo.modules.kotlin

import android.app.Activity
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONObject
import java.io.File

class AppContext(val currentActivity: Activity?) {
  val events = ArrayList<Pair<String, Any?>>()  // (event name, payload), in the order sent

  fun load(config: File): List<ModuleDefinitionData> {
    val names = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
    return (0 until names.length()).map {
      val module = Class.forName(names.getString(it)).getDeclaredConstructor().newInstance() as Module
      module.appContext = this
      module.definition()
    }
  }
}
