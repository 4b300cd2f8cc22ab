/*
 * Applies ground colouring when the part attaches, and again on updates flagged all or light.
 */
package part

import app.gesture.scroll.LandscapePart
import update.UpdateDelta

/**
 * A part drawn as ground at [distance] (landscape units): coloured in the context's light when it
 * attaches and when the light changes.
 */
open class BodyPart(path: String, private val distance: Float) : LandscapePart(path) {
    override fun onAttachShallow() {
        applyGroundColor(displayObject, distance)
    }

    override fun onUpdate(delta: UpdateDelta) {
        // Other updates leave the colour as it is, so a colour change needs a light or full
        // update.
        if (delta.all || delta.light) applyGroundColor(displayObject, distance)
    }
}
