/*
 * Only lists the two door clips: index 0 goes in, index 1 comes out.
 */
package home

/** The clips of a human at the house door: going in, and coming out (which ends turned about). */
object HomeScript {
    val animations = listOf("home_in", "home_out")
}
