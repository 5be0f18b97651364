/*
 * Returns the KType of String marked nullable, so its isMarkedNullable is true.
 */
package expo.modules.kivikeys

import kotlin.reflect.KType

private object KiviKeysPromiseArgType21 : () -> KType {
  override fun invoke(): KType = kotlin.reflect.typeOf<String?>()
}
