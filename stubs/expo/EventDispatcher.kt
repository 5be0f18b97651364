// Stand-in for expo-modules-core's EventDispatcher: `val onX by EventDispatcher()` in a view gives
// a function that sends the event onX with its payload to the host.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher {
  operator fun getValue(view: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
    { payload -> view.appContext.events += property.name to payload }
}
