package expo.modules.kiviart

/**
 * x, y, w and h give the rect in viewBox units. line holds the line ends as fractions of that
 * rect. stops and colours pair by index.
 */
class Gradient(val x: Float, val y: Float, val w: Float, val h: Float,
               val line: FloatArray, val stops: FloatArray, val colours: List<Pair<String, Float>>) : Op
