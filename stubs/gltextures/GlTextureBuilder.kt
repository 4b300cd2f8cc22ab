// Stands in for the GPU layer: no texture is built or drawn.
package gltextures

import textures.TextureBuilder

/** The texture builder bound to [renderer] (a rs.lib.mp.pixi.Renderer). */
class GlTextureBuilder(val renderer: Any) : TextureBuilder()
