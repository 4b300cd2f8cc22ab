/*
 * Tracks the landscape shown in a scene's nest and stages the nest's screen bounds. Switching
 * landscapes goes through setLandscape, which opens the new one in the nest, and getContext always
 * reads the tracked landscape. Holder keeps its bounds apart from the nest and only moves and
 * resizes the nest when applyBounds is called.
 */
package shell

import app.AppView
import app.display.Scene
import app.gesture.scroll.Landscape
import app.gesture.scroll.LandscapeNest
import rs.lib.mp.pixi.TextureBounds
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * The HUD's hold on the landscape [nest] of the stage's [scene]: the landscape it shows and that
 * landscape's context (light, weather), which the HUD's effects read.
 */
class LandscapeController(val view: AppView, val nest: LandscapeNest, val scene: Scene) {
    /**
     * Starts as whatever landscape the nest already shows.
     */
    private var landscape: Landscape = nest.landscape

    /** Opens [value] in the nest unless it is already the one shown. */
    fun setLandscape(value: Landscape) {
        landscape = value
        // This is an identity check: passing the landscape the nest already shows skips reopening
        // it, although the tracked field is still updated.
        if (nest.landscape !== value) nest.open(value)
    }

    fun getContext(): LandscapeContext = landscape.context

    private val holder = Holder()

    /** The nest's place on the screen. */
    fun holder(): Holder = holder

    fun dispose() {
    }

    /**
     * The nest's bounds on the screen, applied by [applyBounds], and the height of it left visible
     * above the HUD's bottom controls.
     */
    inner class Holder {
        private var x = 0f
        private var y = 0f
        private var width = 0f
        private var height = 0f
        var visibleHeight = 0
            private set

        fun setVisibleHeight(value: Int) {
            visibleHeight = value
        }

        fun setBounds(x: Float, y: Float, width: Float, height: Float) {
            this.x = x
            this.y = y
            this.width = width
            this.height = height
        }

        /**
         * Bounds set earlier take effect only here. Until then the getters report the staged
         * values, not the nest's actual position and size.
         */
        fun applyBounds() {
            nest.x = x
            nest.y = y
            nest.setSize(width, height)
        }

        fun setClipRect(rect: TextureBounds) {
            nest.clipRect = rect
        }

        fun getY(): Float = y

        fun getWidth(): Float = width

        fun getHeight(): Float = height
    }
}
