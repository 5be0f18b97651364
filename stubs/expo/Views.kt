// Stand-in for the Expo modules runtime's views (expo-modules-core): ExpoView, the View DSL of a
// module definition, view events, and what a host needs to make a view, set its props and
// destroy it.
package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext
import kotlin.reflect.KClass

open class ExpoView(context: Context, val appContext: AppContext) : FrameLayout(context)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ViewDefinition<T : View>(val type: KClass<T>, private val appContext: AppContext) {
  private val props = LinkedHashMap<String, (T, Any?) -> Unit>()
  val propNames: Set<String> get() = props.keys
  val events = ArrayList<String>()
  private var onDestroy: (T) -> Unit = {}

  fun Events(vararg names: String) { events += names }
  fun <V> Prop(name: String, body: (T, V) -> Unit) { props[name] = { view, value -> body(view, value as V) } }
  fun <V : View> OnViewDestroys(body: (V) -> Unit) { onDestroy = { body(it as V) } }

  fun create(context: Context): T =
    type.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)
  fun set(view: View, prop: String, value: Any?) = props.getValue(prop)(view as T, value)
  fun destroy(view: View) = onDestroy(view as T)
}
