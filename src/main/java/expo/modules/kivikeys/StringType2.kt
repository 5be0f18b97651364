/*
 * Produces the Kotlin reflection type of a non-null String each time.
 */
package expo.modules.kivikeys

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringType2 : Function0<KType> {
  override fun invoke() = typeOf<String>()
}
