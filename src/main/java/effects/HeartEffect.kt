/*
 * Holds the settings of a floating-hearts effect as fields that are set one by one. The area size
 * is public, the rest is private with setters, and only the sprite name and the item scale can be
 * read back.
 */
package effects

import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * Hearts floating up over the landscape in the area [width] by [height] from its position:
 * [count] sprites named [spriteName], at [itemScale] growing to [maxItemScale], of [itemAlpha],
 * over [duration] ms. The landscape [context] gives the light they show in.
 */
class HeartEffect(val context: LandscapeContext) : DisplayObjectContainer() {
    var width = 0f
    var height = 0f
    private var spriteName = ""
    private var itemScale = 1f
    private var maxItemScale = 1f
    private var itemAlpha = 1f
    /**
     * In milliseconds.
     */
    private var duration = 0L
    private var count = 0

    fun getSpriteName(): String = spriteName

    fun setSpriteName(value: String) {
        spriteName = value
    }

    fun getItemScale(): Float = itemScale

    fun setItemScale(value: Float) {
        itemScale = value
    }

    fun setMaxItemScale(value: Float) {
        maxItemScale = value
    }

    fun setItemAlpha(value: Float) {
        itemAlpha = value
    }

    fun setDuration(ms: Long) {
        duration = ms
    }

    fun setCount(value: Int) {
        count = value
    }
}
