package garland

import android.os.SystemClock
import app.gesture.scroll.LandscapePart
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A garland of lights, the children of its display object, lit in [stepCount] groups one after
 * another (light i in group i % stepCount), each for [period] seconds; shown in the New Year
 * holidays only.
 */
class GarlandSprite(path: String) : LandscapePart(path) {
    var period = 1f
    private var stepCount = 1

    fun setStepCount(value: Int) {
        stepCount = value
    }

    override fun onFrame() {
        val ob = displayObject ?: return
        ob.isVisible = context.seasonModel.isHoliday
        val step = (SystemClock.uptimeMillis() / (period * 1000).toLong() % stepCount).toInt()
        (ob as? DisplayObjectContainer)?.children?.forEachIndexed { i, light -> light.isVisible = i % stepCount == step }
    }
}
