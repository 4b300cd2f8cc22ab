/*
 * Builds the hills part with one child per HillData scale, named hill1, hill2 and so on: the first
 * two use Hill1 and Hill2, and the rest are static sprite parts at that scale.
 */
package village

import app.gesture.scroll.LandscapePart
import part.SpritePart

class HillsLandscape() : LandscapePart("hills") {
    init {
        for ((i, scale) in HillData.getScales().withIndex()) {
            val name = "hill${i + 1}"
            if (name == "hill1") {
                addChild(Hill1(scale))
            } else if (name == "hill2") {
                addChild(Hill2(scale))
            } else {
                val part = SpritePart(name, scale)
                part.setLocalScale(scale)
                part.isStatic = true
                addChild(part)
            }
        }
    }
}
