/*
 * Describes one piece of drawn text: the string, position, size, spacing, alpha and colour.
 */
package expo.modules.kiviart

internal class Words(val text: String, val x: Float, val y: Float, val size: Float, val spacing: Float, val alpha: Float, val colour: String) : Op
