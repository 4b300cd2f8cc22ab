/*
 * getScales builds a new list on each call. Hill1 and Hill2 pass their sprite names and scale to
 * SpritePart.
 */
package village

import part.SpritePart

/** The hills behind the village: the scales of their layers, nearest first. */
object HillData {
    fun getScales(): List<Float> = listOf(0.9f, 0.75f, 0.6f, 0.5f, 0.4f)
}

/** The two nearest hills, which follow the view's size (the farther ones stay put). */
class Hill1(scale: Float) : SpritePart("hill1", scale)

class Hill2(scale: Float) : SpritePart("hill2", scale)
