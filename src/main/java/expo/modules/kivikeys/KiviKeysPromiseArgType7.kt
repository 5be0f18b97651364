/*
 * A function object returning the reflected KType of ByteArray on each invoke.
 */
package expo.modules.kivikeys

import kotlin.reflect.KType

private object KiviKeysPromiseArgType7 : () -> KType {
  override fun invoke(): KType = kotlin.reflect.typeOf<ByteArray>()
}
