// Stands in for the GPU layer: no texture is built or drawn.
package textures

/** Builds textures from the atlas it is given (a rs.lib.mp.pixi.UiAtlas). */
open class TextureBuilder {
    private var atlas: Any? = null

    fun setAtlas(atlas: Any) {
        this.atlas = atlas
    }

    fun getAtlas(): Any? = atlas

    fun dispose() {
        atlas = null
    }
}
