/*
 * Draws a solid disc or a ring as one quad made of two triangles, and the circle shader loaded at
 * init cuts the round edge. Setting radius or innerRadius recomputes the ring thickness. Setting
 * radius also rewrites the quad corners once GL is set up, and before that doInit writes them the
 * first time. Each render binds the shader, passes the matrix, the offset color, the screen-space
 * center, the scaled radius and the thickness, and then draws the indexed quad with
 * premultiplied-alpha blending.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import geom.HalfFloatEncoder
import gl.GlTypes
import gl.MeshBuffer

class CircleShape : GlObject() {
    /**
     * Four corners with two half-float components each, stored as raw shorts.
     */
    private val vertices = ShortArray(4 * 2)
    /**
     * Two triangles that share the 0–2 diagonal cover the whole quad.
     */
    private val indices = shortArrayOf(0, 1, 2, 0, 2, 3)
    private val mesh = MeshBuffer()

    /**
     * Circle radius.
     */
    var radius = 0f
        set(value) {
            if (field == value) return
            field = value
            updateThickness()
            // Before GL init there is nothing to upload to, so doInit writes the corners instead.
            if (isGlInitialized) updateVertices()
        }

    /**
     * Equals radius minus innerRadius, or 0 when innerRadius is NaN, which means there is no hole.
     */
    private var thickness = 0f

    /**
     * The radius of the inner hole in the shape.
     */
    var innerRadius = Float.NaN
        set(value) {
            if (field == value) return
            field = value
            updateThickness()
        }

    init {
        this.setColor(0xFFFFFF)
        mesh.attributes.add(Pair(2, GlTypes.halfFloatType()))
    }

    private fun updateThickness() {
        // For example, radius 10 with innerRadius 7 gives thickness 3, and with innerRadius left
        // as NaN it gives 0.
        thickness = if (!innerRadius.isNaN()) radius - innerRadius else 0f
    }

    private fun updateVertices() {
        // The corners span -radius..radius, taken in the order (-r,-r), (r,-r), (r,r), (-r,r), so
        // radius 5 gives a 10 by 10 quad centered on the local origin.
        val ra = HalfFloatEncoder.encode(radius)
        val rb = HalfFloatEncoder.encode(-radius)
        vertices.let {
            it[0] = rb
            it[1] = rb

            it[2] = ra
            it[3] = rb

            it[4] = ra
            it[5] = ra

            it[6] = rb
            it[7] = ra
            mesh.setVertices(it)
        }
    }

    public override fun doDispose() {
        if (isGlInitialized) {
            mesh.dispose()
        }
        super.doDispose()
    }

    public override fun doInit() {
        shader = renderer.shaders.load(renderer, "shaders/circle.glsl")
        updateVertices()
        mesh.setIndices(indices)
    }

    public override fun doRender(transform: FloatArray) {
        val stage = this.requireStage()
        requireShader().apply {
            bind()
            setMatrixAt(0, transform, 1)
            GlTypes.apply {
                GLES20.glEnable(GLES20.GL_BLEND)
                // Uses premultiplied blending because the color values below are already
                // multiplied by worldAlpha.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
                val colorTransform = requestColorTransform()
                with(getWorldTransform()) {
                    // Entries 2 and 5 are the translation and entry 0 is the x scale of the 2D
                    // affine world transform, and radius and thickness are scaled by that x scale
                    // only.
                    val originX = this[2]
                    // stage.height - originY measures the center from the bottom of the stage, so
                    // height 800 and originY 100 give 700.
                    val originY = this[5]
                    val scaleX = this[0]
                    // The first three values are the color-transform offsets for r, g and b, each
                    // times worldAlpha, and they are followed by alpha, center x, center y, scaled
                    // radius and scaled thickness.
                    setFloatsAt(2, floatArrayOf(
                            colorTransform[4] * worldAlpha,
                            colorTransform[5] * worldAlpha,
                            colorTransform[6] * worldAlpha,
                            worldAlpha,
                            originX,
                            stage.height - originY,
                            scaleX * radius,
                            scaleX * thickness
                    ), 2)
                }
                mesh.draw(null, null, GLES20.GL_TRIANGLES)
            }

        }
    }
}
