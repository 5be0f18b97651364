// Stand-in for the Expo modules runtime (expo-modules-core), which runs only inside a React Native
// app: Module and the ModuleDefinition DSL that the modules call, and what a host needs to call
// a module's functions by name.
package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.HostPromise
import expo.modules.kotlin.views.ViewDefinition
import java.lang.reflect.InvocationTargetException
import kotlin.reflect.KClass

abstract class Module {
  lateinit var appContext: AppContext
  abstract fun definition(): ModuleDefinitionData
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData(this).apply(block)

@Suppress("FunctionName")
class ModuleDefinitionData(val module: Module) {
  var name = ""; private set
  private val functions = LinkedHashMap<String, Pair<Boolean, Function<*>>>()  // name -> (async, body)
  val functionNames: Set<String> get() = functions.keys
  val views = ArrayList<ViewDefinition<*>>()

  fun Name(name: String) { this.name = name }
  fun Function(name: String, body: Function<*>) { functions[name] = false to body }
  fun AsyncFunction(name: String, body: Function<*>) { functions[name] = true to body }
  fun <T : View> View(type: KClass<T>, block: ViewDefinition<T>.() -> Unit) {
    views += ViewDefinition(type, module.appContext).apply(block)
  }

  /**
   * Calls a function as JS does. A Function gives its value. An AsyncFunction gives a HostPromise:
   * a body that takes one argument more than given gets the promise as its last; otherwise its
   * value resolves the promise, and a throw rejects it.
   */
  fun call(name: String, vararg args: Any?): Any? {
    val (async, body) = functions.getValue(name)
    if (!async) return invoke(body, args.toList())
    val promise = HostPromise()
    try {
      if (arity(body) == args.size + 1) invoke(body, args.toList() + promise)
      else promise.resolve(invoke(body, args.toList()))
    } catch (e: Exception) {
      promise.reject("ERR_FUNCTION_CALL", e.message, e)
    }
    return promise
  }

  private fun arity(body: Function<*>) = (0..22).first { Class.forName("kotlin.jvm.functions.Function$it").isInstance(body) }

  private fun invoke(body: Function<*>, args: List<Any?>): Any? = try {
    Class.forName("kotlin.jvm.functions.Function${args.size}")
      .getMethod("invoke", *Array(args.size) { Any::class.java }).invoke(body, *args.toTypedArray())
  } catch (e: InvocationTargetException) {
    throw e.cause!!
  }
}
