// Stands in for the GPU layer: no texture is built or drawn.
package gltextures

import rs.lib.mp.pixi.Renderer
import textures.TextureBuilder

/** The texture builder bound to [renderer]. */
class GlTextureBuilder(val renderer: Renderer) : TextureBuilder()
