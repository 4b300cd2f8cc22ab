// Stands in for the GPU layer: no mesh is built or drawn.
package meshes

/** Builds meshes for [stage] (a rs.lib.mp.pixi.Stage). */
class MeshBuilder(val stage: Any) {
    /** Releases what was built; nothing is. */
    fun dispose() {
    }
}
