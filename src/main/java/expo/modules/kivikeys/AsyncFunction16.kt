/*
 * Casts the first argument to a non-null List, which throws for any other value, then resolves the
 * promise with null.
 */
package expo.modules.kivikeys

import expo.modules.kotlin.Promise

import kotlin.jvm.functions.Function2

internal object AsyncFunction16 : Function2<Array<out Any?>, Promise, Unit> {
  override fun invoke(args: Array<out Any?>, promise: Promise) {
    args[0] as List<*>
    promise.resolve(null)
  }
}
