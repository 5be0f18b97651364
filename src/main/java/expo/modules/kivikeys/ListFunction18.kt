/*
 * Casts the first argument to a nullable List, so null passes and any other type throws, then
 * returns zero.
 */
package expo.modules.kivikeys

import kotlin.jvm.functions.Function1

internal object ListFunction18 : Function1<Array<out Any?>, Any?> {
  override fun invoke(args: Array<out Any?>): Any? {
    args[0] as List<*>?
    return 0
  }
}
