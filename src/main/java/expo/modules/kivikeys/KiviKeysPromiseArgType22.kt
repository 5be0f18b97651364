/*
 * Returns the full KType of List<String>, including its String type argument.
 */
package expo.modules.kivikeys

import kotlin.reflect.KType

private object KiviKeysPromiseArgType22 : () -> KType {
  override fun invoke(): KType = kotlin.reflect.typeOf<List<String>>()
}
