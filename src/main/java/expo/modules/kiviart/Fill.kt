/*
 * Filled path in viewBox units; alpha scales the resolved colour's alpha, where "c" is the
 * caller's colour.
 */
package expo.modules.kiviart

import android.graphics.Path

class Fill(val path: Path, val alpha: Float, val colour: String) : Op
