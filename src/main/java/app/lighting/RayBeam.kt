/*
 * Projects a flat beam that circles the lamp at a set distance, using perspective from an eye 500
 * units in front. The projection sets the four corners of an image. Changing the angle or distance
 * recomputes the corners.
 */
package app.lighting

import rs.lib.mp.pixi.ImageDisplayObject
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class RayBeam(private val image: ImageDisplayObject) {
    private var angle = 0f
    private var scale = 1f
    private var distance = 400f
    private var beamWidth = 5f
    private var beamHeight = 70f

    private fun updateVertices() {
        val v = computeVertices(angle, distance, beamWidth, beamHeight)
        // The image is hidden while the projected far end is within 2 units horizontally. This
        // happens at angles near 0° and 180°, where dx is close to zero.
        image.isVisible = abs(v[0]) > 2
        // Corners 0 and 3 sit at the origin's x at the near half-width; corners 1 and 2 sit at the
        // far end at the projected half-height.
        image.setCorner(0, RayOrigin.offsetX() * scale, (v[2] + RayOrigin.offsetY()) * scale)
        image.setCorner(1, (v[0] + RayOrigin.offsetX()) * scale, (v[3] + RayOrigin.offsetY()) * scale)
        image.setCorner(2, (v[0] + RayOrigin.offsetX()) * scale, (v[4] + RayOrigin.offsetY()) * scale)
        image.setCorner(3, RayOrigin.offsetX() * scale, (v[1] + RayOrigin.offsetY()) * scale)
    }

    fun setAngle(value: Float) {
        angle = value
        updateVertices()
    }

    fun setDistance(value: Float) {
        distance = value
        updateVertices()
    }

    fun setScale(value: Float) {
        // The new scale applies only at the next angle or distance change, since it does not
        // rebuild the corners.
        scale = value
    }

    companion object {
        fun computeVertices(angle: Float, distLamp: Float, beamWidth: Float, beamHeight: Float): FloatArray {
            // Angle 0 gives -90°, so dx = 0 and depth = -400 + 300 = -100 at distance 400. Angle
            // 90 gives -180°, so dx = -400, depth = 300 and zFar = 800.
            val beamAngle = ((-angle - 90.0f) * PI / 180).toFloat().toDouble()
            val dx = cos(beamAngle) * distLamp
            val depth = (sin(beamAngle) * distLamp + 100f + 200f).toFloat()
            val halfBW = beamWidth / 2.0f
            val halfBH = beamHeight / 2.0f

            // Perspective projection with the eye 500 units in front of the lamp
            val zFar = depth + 500f
            val zNear = 0 + 500f

            // The results are the far x offset, the near ±half width (scale 1 at zNear) and the
            // far ±half height. At angle 90 these are -250, ±2.5 and ±21.875.
            return floatArrayOf(
                dx.toFloat() * 500f / zFar,
                (halfBW + 0f) * 500f / zNear,
                (0f - halfBW) * 500f / zNear,
                (0f - halfBH) * 500f / zFar,
                (halfBH + 0f) * 500f / zFar
            )
        }
    }
}
