/*
 * Works out the side from the culture on each call: only the Russia culture gives EAST, and every
 * other culture gives WEST.
 */
package geo

import landscape.context.CultureController

/**
 * Where a landscape's village is in the world, as its culture ([CultureController]) tells: on the
 * west side, or on the east (Russian) side.
 */
class GeoPosition(private val culture: CultureController) {
    enum class Side { WEST, EAST }

    fun getSide(): Side = if (culture.culture == CultureController.Culture.RUSSIA) Side.EAST else Side.WEST
}
