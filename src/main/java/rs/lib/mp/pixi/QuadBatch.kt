/*
 * Draws a triangle mesh from points, where each vertex carries position, texture coordinate, color
 * multiplier and color offset as twelve half floats. The vertex data is rebuilt from points, uvs,
 * texture and the color transform at init and again on every render, so changes to those fields
 * show on the next frame. Drawing binds the batch shader, sets uMVMatrix, enables standard alpha
 * blending and binds the optional texture to unit 0.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import geom.ColorTransform
import geom.HalfFloatEncoder
import geom.Vec2
import gl.GlTypes
import gl.MeshBuffer

class QuadBatch : GlObject() {
    /**
     * Holds 12 shorts per point (2 position, 2 uv, 4 multiplier, 4 offset), and it is reallocated
     * only when the point count changes.
     */
    private var vertices = ShortArray(0)

    private val mesh = MeshBuffer()

    var points = emptyArray<Vec2>()

    var uvs = emptyArray<Vec2>()
    var texture: TextureRegion? = null

    init {
        this.setColor(0x317EBA)
        mesh.setVertexCount(6)
        // The order of these attributes must match the per-vertex layout written in updateBuffers.
        mesh.attributes.add(Pair(2, GlTypes.halfFloatType()))
        mesh.attributes.add(Pair(2, GlTypes.halfFloatType()))
        mesh.attributes.add(Pair(4, GlTypes.halfFloatType()))
        mesh.attributes.add(Pair(4, GlTypes.halfFloatType()))
    }

    private fun updateBuffers() {
        // At least three points are needed, and fewer throws IllegalStateException.
        check(points.size > 2)
        // If uvs does not match the point count, it is replaced entirely with zero coordinates.
        if (points.size != uvs.size) uvs = Array(points.size) { Vec2(0f, 0f) }
        val ct = requestColorTransform()
        // Only the multiplier's alpha includes the object's alpha, while the offset is copied
        // unchanged.
        val mul = ColorTransform(ct[0], ct[1], ct[2], ct[3] * alpha)
        val offset = ColorTransform(ct[4], ct[5], ct[6], ct[7])
        val points = points
        // For example, 6 points need 6 × 12 = 72 shorts.
        if (vertices.size != points.size * (2 + 2 + 4 + 4)) {
            vertices = ShortArray(points.size * (2 + 2 + 4 + 4))
        }
        for (i in points.indices) {
            var k = i * (2 + 2 + 4 + 4)
            // The region maps region-local uvs to whole-texture uvs, and with no texture every uv
            // becomes (0,0).
            val uv = texture?.mapUv(uvs[i]) ?: Vec2(0f, 0f)
            vertices[k++] = HalfFloatEncoder.encode(points[i].x)
            vertices[k++] = HalfFloatEncoder.encode(points[i].y)

            vertices[k++] = HalfFloatEncoder.encode(uv.x)
            vertices[k++] = HalfFloatEncoder.encode(uv.y)

            vertices[k++] = HalfFloatEncoder.encode(mul.r)

            vertices[k++] = HalfFloatEncoder.encode(mul.g)

            vertices[k++] = HalfFloatEncoder.encode(mul.b)

            vertices[k++] = HalfFloatEncoder.encode(mul.a)

            vertices[k++] = HalfFloatEncoder.encode(offset.r)

            vertices[k++] = HalfFloatEncoder.encode(offset.g)

            vertices[k++] = HalfFloatEncoder.encode(offset.b)

            vertices[k] = HalfFloatEncoder.encode(offset.a)
        }
    }

    public override fun doDispose() {
        if (isGlInitialized) {
            // The region's texture is disposed together with the batch.
            texture?.texture?.dispose()
            mesh.dispose()
        }
        super.doDispose()
    }

    public override fun doInit() {
        shader = renderer.shaders.load(renderer, "shaders/render_batch.glsl")
        updateBuffers()
    }

    public override fun doRender(transform: FloatArray) {
        if (isGlInitialized) {
            // Rebuilt every frame so that edits to points, uvs, color or alpha take effect without
            // any other call.
            updateBuffers()
            requireShader().apply {
                bind()
                setUniformMatrix("uMVMatrix", transform, 1)
                GlTypes.apply {
                    GLES20.glEnable(GLES20.GL_BLEND)
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
                    texture?.texture?.bind(0)
                    // The element count is the number of vertices, so 72 shorts give 6.
                    mesh.drawElements(vertices = vertices, numElements = vertices.size / (2 + 2 + 4 + 4))
                }
            }
        }
    }
}
