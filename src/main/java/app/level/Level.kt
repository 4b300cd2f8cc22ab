/*
 * Describes one level of a map. It keeps an id and a scale, and renders by calling the subclass's
 * draw. It asks its owning LevelMap for its neighbours, so baseMap has to be assigned, as
 * LevelMap.renderAll does, before getNext or getPrevious is called.
 */
package app.level

import app.gesture.scroll.ActorView
import village.ScriptTarget

abstract class Level(
    private val baseId: Level.LevelId,
    private val scale: Float
) {

    interface LevelId {
        fun getName(): String

        companion object {
            /**
             * A shared fallback id whose getName gives "undef".
             */
            val undefined: LevelId = object : LevelId {
                override fun getName(): String = "undef"
            }
        }
    }

    class AnimationSpec(val animName: String, val isLooping: Boolean)

    lateinit var baseMap: LevelMap

    private var enterAnim: AnimationSpec? = null

    private var exitAnim: AnimationSpec? = null

    var tiles: Array<ScriptTarget> = arrayOf()

    fun getLevelId(): LevelId = baseId

    fun getScale(): Float = scale

    abstract fun draw(view: ActorView)

    fun getNext(): Level? {
        return baseMap.getNextLevel(baseId)
    }

    fun getPrevious(): Level? {
        return baseMap.getPreviousLevel(baseId)
    }

    open fun render(view: ActorView) {
        draw(view)
    }

    open fun getEnterAnim(): AnimationSpec? = enterAnim

    open fun getExitAnim(): AnimationSpec? = exitAnim
}
