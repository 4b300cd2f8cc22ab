// Stands in for the GPU layer: no texture is built or drawn.
package textures

import rs.lib.mp.pixi.UiAtlas

/** Builds textures from the atlas it is given. */
open class TextureBuilder {
    private var atlas: UiAtlas? = null

    fun setAtlas(atlas: UiAtlas) {
        this.atlas = atlas
    }

    fun dispose() {
        atlas = null
    }
}
