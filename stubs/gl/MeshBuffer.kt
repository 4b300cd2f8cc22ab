// Stands in for the GPU layer: nothing is uploaded or drawn.
package gl

/** A vertex and index buffer; it keeps the vertices and indices it is given. */
class MeshBuffer {
    /** Vertex attributes in order: component count and GL type. */
    val attributes = ArrayList<Pair<Int, Int>>()

    var vertexCount = 0
        private set
    var vertices: ShortArray? = null
        private set
    var indices: ShortArray? = null
        private set

    fun setVertexCount(count: Int) {
        vertexCount = count
    }

    fun setVertices(vertices: ShortArray) {
        this.vertices = vertices.copyOf()
    }

    fun setIndices(indices: ShortArray) {
        this.indices = indices.copyOf()
    }

    /** Takes [vertices], [numElements] of them, and draws them. */
    fun drawElements(vertices: ShortArray, numElements: Int) {
        setVertices(vertices)
        vertexCount = numElements
    }

    /** Draws with GL primitive [mode], taking [vertices] and [indices] where given. */
    fun draw(vertices: ShortArray?, indices: ShortArray?, mode: Int) {
        vertices?.let { setVertices(it) }
        indices?.let { setIndices(it) }
    }

    /** Releases the buffers. */
    fun dispose() {
        vertices = null
        indices = null
    }
}
