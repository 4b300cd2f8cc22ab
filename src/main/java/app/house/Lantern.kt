/*
 * Hanging lantern inside a House. A pendulum on its display object takes the house sway as its
 * angle. On frame or size changes it shows the lit or unlit clip, depending on whether the scene
 * is dark. The pendulum is created only in onAttachShallow, so sway pushes and detaching need an
 * earlier attach.
 */
package app.house

import app.gesture.scroll.LandscapePart
import motion.Pendulum
import part.BodyPart
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import update.UpdateDelta
import util.RandomUtil

class Lantern(path: String) : LandscapePart(path) {
    private lateinit var stick: Pendulum

    init {
        addChild(
            BodyPart(
                "body_mc",
                400f
            )
        )
    }

    private fun updateLight() {
        val mc = displayObject
        if (mc == null) {
            severe("Lantern.updateLight(), mc missing")
            return
        }

        val dark = context.lighting.isDark()
        val onMc = getContainer().getChildByName<DisplayObject>("on_mc")
        val offMc = getContainer().getChildByName<DisplayObject>("off_mc")
        if (dark) {
            onMc.setVisible(true)
            offMc.setVisible(false)
            applyTransform(onMc, 400f, "light")
        } else {
            onMc.setVisible(false)
            offMc.setVisible(true)
            applyGroundColor(offMc, 400f)
        }
    }

    private fun applyHouseSway() {
        val house = parent as House
        // The sway is negated, so a house sway of 3 sets the angle to -3; the parent must be a
        // House or the cast throws.
        val s = -house.getSway()
        stick.setAngle(s)
    }

    override fun onDetach() {
        stick.stop()
    }

    override fun onAttachShallow() {
        stick = Pendulum(requireDob()).apply {
            // With nextFloat at 0.5, the length is (0.7 + 0.15) * 8 = 6.8.
            setLength((0.7f + RandomUtil.random.nextFloat() * 0.3f) * 8f)
            setDamping(0.98f)
        }
        applyHouseSway()
    }

    override fun onUpdate(delta: UpdateDelta) {
        // The lighting is rechecked only when the frame or the size has changed.
        if (!delta.frameChanged && !delta.sizeChanged) return
        updateLight()
    }

    fun pushHouseSway() {
        applyHouseSway()
    }

}
