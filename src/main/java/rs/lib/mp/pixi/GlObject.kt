/*
 * Base for display objects drawn directly with OpenGL. The first render attaches the object to a
 * renderer, subscribes it to surface events and runs the subclass's doInit. A surface-dropped
 * event clears the initialized flag, so the next render runs init again. render combines the world
 * transform, the optional renderer transform and the projection into a 4x4 matrix and passes it to
 * doRender, and doDispose releases the shader.
 */
package rs.lib.mp.pixi

import gl.ShaderProgram

/**
 * OpenGL object.
 */
abstract class GlObject : DisplayObject() {

    /**
     * True from initGl until unregisterGl, and subclasses check it before they touch their GL
     * buffers.
     */
    protected var isGlInitialized = false
    lateinit var renderer: Renderer
    protected var shader: ShaderProgram? = null

    /**
     * Scratch matrices reused on every render call instead of allocating new ones.
     */
    private val tempTransform = MatrixUtils.create()
    private val transpose = FloatArray(16)
    private val transform4 = FloatArray(16)

    var useCulling = true

    /**
     * Held as a single lambda instance so that the same reference can later be removed from
     * surfaceEvents.
     */
    private val onSurfaceDropped = { handleSurfaceDropped(this) }

    private fun unregisterGl() {
        isGlInitialized = false
        renderer.surfaceEvents.remove(onSurfaceDropped)
    }

    private fun initGl(renderer: Renderer) {
        isGlInitialized = true
        renderer.surfaceEvents.add(onSurfaceDropped)
        // The renderer must be set before doInit, because subclasses read it there to load their
        // shader.
        this.renderer = renderer
        doInit()
    }

    private fun handleSurfaceDropped(glObject: GlObject) {
        glObject.unregisterGl()
    }

    protected abstract fun doInit()

    override fun doDispose() {
        if (isGlInitialized) {
            renderer.shaders.release(shader, true)
            shader = null
            unregisterGl()
        }
    }

    protected abstract fun doRender(transform: FloatArray)

    fun render(renderer: Renderer, projection: FloatArray) {
        if (!isGlInitialized) initGl(renderer)
        val tm = worldTransform
        var transform = tm

        if (renderer.renderTransform != null) {
            // Prepend the renderer's 2D affine transform to the world transform.
            val t = checkNotNull(renderer.renderTransform)
            // Both arrays are 2x3 row-major affine matrices [a, b, tx, c, d, ty], and the result
            // is t applied after tm, so a t that only translates by (10, 0) adds 10 to entry 2.
            tempTransform[0] = t[0] * tm[0] + t[1] * tm[3]
            tempTransform[1] = t[0] * tm[1] + t[1] * tm[4]
            tempTransform[2] = t[0] * tm[2] + t[1] * tm[5] + t[2]
            tempTransform[3] = t[3] * tm[0] + t[4] * tm[3]
            tempTransform[4] = t[3] * tm[1] + t[4] * tm[4]
            tempTransform[5] = t[3] * tm[2] + t[4] * tm[5] + t[5]
            transform = tempTransform
        }
        MatrixUtils.toMatrix4(transform, transform4)

        // The expanded 4x4 is transposed and then multiplied with the projection into transform4,
        // which is the matrix doRender receives.
        MatrixUtils.transpose(transpose, 0, transform4, 0)
        MatrixUtils.multiply(transform4, projection, transpose)

        doRender(transform4)
    }


    protected fun requireShader(): ShaderProgram {
        return checkNotNull(shader)
    }
}
