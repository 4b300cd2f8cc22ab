/*
 * Draws a lamp over a ray that orbits it. tick advances the angle and updates the RayBeam. It sets
 * the lamp's brightness to the cosine of the angle, and to zero on the far half of the orbit. The
 * result goes out through applyColorTransform.
 */
package app.lighting

import color.ColorTransformUtils
import nav.DebugFlags
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.ImageDisplayObject
import rs.lib.mp.pixi.Stage
import kotlin.math.PI
import kotlin.math.cos

class LampGlow(
    lampImage: ImageDisplayObject,
    rayImage: ImageDisplayObject,
) : DisplayObjectContainer() {
    /**
     * In degrees, from 0 to 360.
     */
    private var angle = 0f

    /**
     * Degrees per 20 ms of frame delta at time scale 1, so 1.7 gives 1.7° in a 20 ms frame.
     */
    private var rotationSpeed = 1.7f

    /**
     * Base color transform; the ray uses it as is, the lamp gets it combined with the brightness.
     */
    @JvmField
    var colorTransform: FloatArray = ColorTransformUtils.create()

    private var brightness = 1f
    private val lamp: ImageDisplayObject = lampImage
    private val ray: ImageDisplayObject = rayImage
    private val rays: RayBeam

    init {
        interactive = false
        rays = RayBeam(rayImage)
        addChild(rayImage)
        rays.setAngle(angle)
        addChild(rayImage)
        addChild(lampImage)
    }

    override fun doDispose() {
    }

    override fun applyColorTransform() {
        // The brightened transform is written into Stage.current().origin and given to the lamp;
        // the ray keeps the base colorTransform.
        val v = Stage.current().origin
        ColorTransformUtils.applyBrightness(colorTransform, brightness, false, v)
        lamp.colorTransform = v
        ray.colorTransform = colorTransform
    }

    fun refreshColors() {
        applyColorTransform()
    }

    fun setAngle(value: Float) {
        angle = value
        rays.setAngle(value)
    }

    fun setRotationSpeed(speed: Float) {
        rotationSpeed = speed
    }

    fun setRayDistance(value: Float) {
        rays.setDistance(value)
    }

    fun setRayScale(value: Float) {
        rays.setScale(value)
    }

    fun tick(frameDelta: Long) {
        val angle2 = angle + rotationSpeed * frameDelta / 20 / DebugFlags.timeScale
        // Past 360 the angle resets to 0, not to the remainder.
        setAngle(if (angle2 > 360) 0f else angle2)

        brightness = 0f
        // Between 90° and 270° the brightness stays 0. Elsewhere it is the cosine: 1 at 0° and 0.5
        // at 60°.
        if (angle < 90 || angle > 270) {
            brightness = cos(angle * PI / 180.0).toFloat()
        }

        applyColorTransform()
    }
}
