package expo.modules.kiviart

import android.graphics.Path

/**
 * A stroked path: its width, alpha and colour, the `fixed` and `round` flags,
 * and an optional dash pattern (`null` for a solid line).
 */
internal class Stroke(
  val path: Path,
  val width: Float,
  val alpha: Float,
  val colour: String,
  val fixed: Boolean,
  val round: Boolean,
  val dash: FloatArray?
) : Op
