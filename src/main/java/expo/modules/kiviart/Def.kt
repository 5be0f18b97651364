/*
 * Parsed definition: viewBox x, y, width, height, then fit mode, then ops drawn in list order.
 */
package expo.modules.kiviart

class Def(val vb: FloatArray, val fit: String, val ops: List<Op>)
