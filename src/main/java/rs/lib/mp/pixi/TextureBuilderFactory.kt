/*
 * Creates the GL-backed texture builder for a renderer, which Stage uses for its lazily created
 * texture builder.
 */
package rs.lib.mp.pixi

import gltextures.GlTextureBuilder
import textures.TextureBuilder

object TextureBuilderFactory {
    fun createTextureBuilder(renderer: Renderer): TextureBuilder {
        return GlTextureBuilder(renderer)
    }
}
