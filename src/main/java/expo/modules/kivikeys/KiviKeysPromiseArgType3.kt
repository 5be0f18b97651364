/*
 * A no-argument function object returning the non-null String KType from typeOf.
 */
package expo.modules.kivikeys

import kotlin.reflect.KType

private object KiviKeysPromiseArgType3 : () -> KType {
  override fun invoke(): KType = kotlin.reflect.typeOf<String>()
}
