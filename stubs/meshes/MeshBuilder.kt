// Stands in for the GPU layer: no mesh is built or drawn.
package meshes

import rs.lib.mp.pixi.Stage

/** Builds meshes for [stage]. */
class MeshBuilder(val stage: Stage) {
    /** Releases what was built; nothing is. */
    fun dispose() {
    }
}
