/*
 * Supplies the reflected type List<String>, keeping its String element argument.
 */
package expo.modules.kivikeys

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object ListStringType17 : Function0<KType> {
  override fun invoke() = typeOf<List<String>>()
}
