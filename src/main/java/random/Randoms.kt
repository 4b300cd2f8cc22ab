package random

import collection.MathUtils

/** A float in [min, max). */
fun randomFloat(min: Float, max: Float): Float = MathUtils.randomFloat(min, max)

/** An int from [min] to [max], both included. */
fun randomInt(min: Int, max: Int): Int = MathUtils.randomInt(min, max)
