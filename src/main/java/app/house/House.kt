/*
 * Turns the scene's wind direction into a sway value for the house and passes it to its Lantern
 * children. Attaching computes the first sway and subscribes to wind changes. Each change
 * recomputes the sway and has every Lantern child reapply it. Detaching unsubscribes the listener.
 */
package app.house

import app.gesture.scroll.LandscapePart
import kotlin.math.abs
import landscape.OrientalLandscape
import motion.Smoothing
import rs.core.event.SignalListener

class House: LandscapePart("house_mc") {
    private var sway = 0f

    init {
        val count = 1
        for (i in 1..count) {
            addChild(Lantern("lantern${i}_mc"))
        }
    }

    private val listener = object : SignalListener<Any?> {
        override fun onEvent(event: Any?) {
            updateSway()
            var i = 0
            val n = children.size
            while (i < n) {
                // Every child must be a LandscapePart, or this cast throws.
                val part = children[i] as LandscapePart
                if (part is Lantern) {
                    part.pushHouseSway()
                }
                i++
            }
        }
    }

    private fun computeSway(): Float {
        var w = (landscape as OrientalLandscape).windModel.direction
        // Clamps the wind to [-8, 8] before smoothing: 12 becomes 8, -20 becomes -8, and 5 stays
        // 5.
        w = if (abs(w) > 8f) (if (w > 0f) 8f else -8f) else w
        return Smoothing.approach(w, 3f)
    }

    private fun updateSway() {
        sway = computeSway()
    }

    fun getSway(): Float = sway


    override fun onAttachShallow() {
        updateSway()
        (landscape as OrientalLandscape).windModel.changeSignal.add(listener)
    }


    override fun onDetach() {
        val landscape = landscape as OrientalLandscape
        landscape.windModel.changeSignal.remove(listener)
    }

    override fun onInitialize() {
    }

}
