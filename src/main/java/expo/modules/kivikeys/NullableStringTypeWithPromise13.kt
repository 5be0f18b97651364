/*
 * Supplies the reflected Kotlin type of a String that may be null.
 */
package expo.modules.kivikeys

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NullableStringTypeWithPromise13 : Function0<KType> {
  override fun invoke() = typeOf<String?>()
}
