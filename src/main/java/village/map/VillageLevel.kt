/*
 * Base class for village locations that keeps its LocationKind as levelId2 and exposes baseMap
 * cast to VillageLevelMap. draw computes a camera-scaled walkRange, which the extent getters read.
 */
package village.map

import app.gesture.scroll.ActorView
import app.level.Level
import nav.WalkRange
import village.ScriptTarget

abstract class VillageLevel(id: LocationKind, scale: Float) : Level(
    id, scale
) {
    val levelId2: LocationKind = id
    val map2: VillageLevelMap
        get() = baseMap as VillageLevelMap

    lateinit var walkRange: WalkRange

    override fun draw(view: ActorView) {
        // Both bounds shrink as scaleAt grows. For example, scaleAt 2 gives r 250 and shift -50,
        // so the range is -300 to 200.
        val r = 500f / view.camera.scaleAt(getScale())
        val shift = -100f / view.camera.scaleAt(getScale())
        walkRange = WalkRange(-r + shift, r + shift)
    }

    /**
     * Direction 2 picks the start bound and any other value picks the end. getOppositeWalkExtent
     * returns the other bound.
     */
    fun getWalkExtent(direction: Int): Float =
        if (direction == 2) walkRange.start else walkRange.end

    fun getOppositeWalkExtent(direction: Int): Float =
        if (direction == 2) walkRange.end else walkRange.start

    enum class LocationKind() : Level.LevelId {
        BACKYARD,
        BENCH,
        TREE,
        ROAD;

        private var scriptTargets: Array<ScriptTarget> = emptyArray()

        val lowerName: String
            get() = name.lowercase()

        /**
         * Names are the lowercase enum names, for example bench for BENCH.
         */
        override fun getName(): String = lowerName
    }

    companion object {
    }

    /** The level's depth ([getScale]), where the ground of the level lies. */
    val y: Float
        get() = getScale()

    fun groundY(): Float = getScale()
}
