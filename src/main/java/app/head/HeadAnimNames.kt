/*
 * One fixed list of two clip names, left before right.
 */
package app.head

/** The clips a human's head turns with, to one side and to the other. */
object HeadAnimNames {
    val animations = listOf("head_left", "head_right")
}
