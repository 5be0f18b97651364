/*
 * Returns the Kotlin reflection type for a non-null ByteArray on each call.
 */
package expo.modules.kivikeys

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object ByteArrayType5 : Function0<KType> {
  override fun invoke() = typeOf<ByteArray>()
}
