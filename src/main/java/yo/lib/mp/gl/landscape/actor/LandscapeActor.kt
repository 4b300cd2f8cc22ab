package yo.lib.mp.gl.landscape.actor

import app.gesture.scroll.ActorView
import app.gesture.scroll.Landscape
import context.Ticker
import geom.Vec2
import geom.Vec3
import nav.DirectionUtil
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorUtil
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * An actor of a landscape's world: its world position goes to the screen through the view's
 * camera, and its content is drawn at the camera's scale for its depth (times the view's scale).
 * A depth of 0 or less is not shown, so the actor keeps its place until it has one. With
 * [zOrderUpdateEnabled] it keeps its depth order among its siblings as it moves. It plays as its
 * landscape plays.
 */
open class LandscapeActor(val landscapeView: ActorView, content: DisplayObject) :
    Actor(content, landscapeView.landscape.isPlay) {
    val landscape: Landscape
        get() = landscapeView.landscape

    val context: LandscapeContext
        get() = landscape.context

    /** The frame ticker of the renderer the actor is drawn by, once it is loaded. */
    var ticker: Ticker? = null

    /** The scale the content is drawn at. */
    var screenScale = 1f
        private set

    /** Re-sorts the actor among its siblings by depth when it moves. */
    var zOrderUpdateEnabled = false

    /** The actor's bounds on the screen, as a subclass measures them: left edge, width, height. */
    var xLeft = 0f
    var width = 0f
    var height = 0f

    val distanceMeters: Float
        get() = worldZ / landscapeView.projection.pixelsPerMeter

    var worldPositionXY: Vec2
        get() = Vec2(worldX, worldY)
        set(value) {
            worldX = value.data[0]
            worldY = value.data[1]
        }

    /**
     * The world x, at depth [z], where the actor is just out of the view on the side [direction]
     * (1 left, 2 right): the view's edge there, one actor width further out.
     */
    fun getOffViewportWorldX(direction: Int, z: Float = worldZ): Float {
        val edge = requireParent().globalToLocal(Vec2(if (direction == 1) 0f else landscapeView.width, 0f)).data[0]
        val imageX = (edge + DirectionUtil.sign(direction) * width) / landscapeView.scale
        return landscapeView.camera.imageToWorldX(imageX, z)
    }

    /** Moves the actor along its depth so it shows at [x] in its parent. */
    fun setScreenX(x: Float) {
        worldX = landscapeView.camera.imageToWorldX(x / landscapeView.scale, worldZ)
    }

    /** The actor's width on the screen. */
    fun getScreenWidth(): Float = width

    override fun updatePosition() {
        if (worldZ <= 0f) return
        val camera = landscapeView.camera
        val scale = landscapeView.scale
        val image = camera.worldToImage(Vec3(worldX, worldY, worldZ))
        x = image.x * scale
        y = image.y * scale
        screenScale = camera.scaleAt(worldZ) * scale
        content.scaleX = screenScale
        content.scaleY = screenScale
        updateDirection()
        val parent = parent
        if (zOrderUpdateEnabled && parent != null) ActorUtil.addSorted(parent, this)
    }
}
