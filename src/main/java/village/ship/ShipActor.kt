/*
 * Ships drawn as one atlas image in the actor's container, bottom-centred on the actor's origin.
 * On the first tick, after the base tick, a subclass's controller is created and started; it is
 * then ticked every frame until it finishes. The floating flag, the sinking state and its start
 * time live here, and the controller reads them through the accessors. Speed, lifetime and wake
 * come straight from the vessel kind.
 */
package village.ship

import app.gesture.scroll.Landscape
import geom.Vec2
import life.Life
import nav.Diagnostics
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.ImageDisplayObject
import rs.lib.mp.pixi.Stage
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * A ship on a landscape's water: the image [symbolName] of [life]'s atlas, its keel at the actor's
 * place, sailing as [info] tells. Its controller ([createTicker]) moves it every frame, from the
 * first. A sinkable ship sinks once its state becomes 1 ([onStateChanged]).
 */
abstract class ShipActor(life: Life, symbolName: String, private val info: Vessel.Spec.Info) :
    LandscapeActor(life.view, DisplayObjectContainer()) {
    private val image: ImageDisplayObject = life.atlas.requireSprite(symbolName)
    private var sinkable = false
    private var floating = true
    private var state = 0
    private var startTime = 0L
    private var controller: Vessel.Controller? = null

    init {
        // Shifting the image left by half its width and up by its full height puts the origin at
        // the middle of its bottom edge; a 40×20 image lands at (-20, -20).
        image.x = -image.width / 2f
        image.y = -image.height
        (content as DisplayObjectContainer).addChild(image)
        // [Vessel.Controller.updateMotion] advances worldX by this vx.
        vx = info.speed
    }

    fun setSinkable(value: Boolean) {
        sinkable = value
    }

    fun isSinking(): Boolean = state == 1

    fun isFloating(): Boolean = floating

    fun setFloating(value: Boolean) {
        floating = value
    }

    /** The state becomes [state]: 1 is sinking, for a sinkable ship, from now on ([getStartTime]). */
    open fun onStateChanged(state: Int) {
        // A ship that is not sinkable ignores state 1 and keeps its current state. Any other state
        // is always taken.
        if (state == 1 && !sinkable) return
        // The start time is set only on entering 1, so a repeated 1 keeps the first time.
        if (state == 1 && !isSinking()) startTime = Diagnostics.currentTimeMs()
        this.state = state
    }

    /** When the ship began to sink (ms). */
    fun getStartTime(): Long = startTime

    fun getSpeed(): Float = info.speed

    fun getLifetime(): Float = info.lifetime

    fun hasWake(): Boolean = info.wake

    /** The ship's place on the stage. */
    fun getScreenX(): Float = localToGlobal(Vec2(0f, 0f)).data[0]

    /**
     * Both coordinates are of the origin, which the init block puts at the keel's middle.
     */
    fun getScreenY(): Float = localToGlobal(Vec2(0f, 0f)).data[1]

    abstract fun createTicker(): Vessel.Controller

    override fun tick(groundDelta: Long) {
        super.tick(groundDelta)
        // createTicker runs once, on the first tick, and onStart runs before the controller's
        // first tick. A finished controller is kept and not ticked again.
        val controller = controller ?: createTicker().also {
            controller = it
            it.onStart()
        }
        if (!controller.isFinished) controller.tick(groundDelta)
    }

    override fun updatePosition() {
        super.updatePosition()
        // The size is the image size times screenScale: 40 px at scale 0.5 gives 20.
        width = image.width * screenScale
        height = image.height * screenScale
    }
}

/** The landscape the ship sails in ([LandscapeActor.landscape]). */
fun ShipActor.getLandscape(): Landscape = landscape

/** The stage's visible area, as the ships measure it: the whole stage. */
fun Stage.getViewport(): Viewport = Viewport(width.toFloat(), height.toFloat())

/**
 * Holds the size it is given; [getViewport] passes the whole stage as floats.
 */
class Viewport(private val width: Float, private val height: Float) {
    fun getWidth(): Float = width

    fun getHeight(): Float = height
}
