/*
 * Pairs a texture with pixel bounds and maps region-local UVs to UVs over the whole texture.
 */
package rs.lib.mp.pixi

import geom.Vec2

class TextureRegion(val texture: Texture, val frame: TextureBounds) {

    /**
     * The frame takes the full texture's width and height.
     */
    constructor(texture: Texture) : this(texture, TextureBounds()) {
        frame.width = texture.width
        frame.height = texture.height
    }

    fun mapUv(uv: Vec2): Vec2 {
        val uvScale = Vec2(1f / texture.width, 1f / texture.height)
        val off = Vec2(frame.x, frame.y)
        val size = Vec2(frame.width, frame.height)
        // Computes (frame origin + frame size × uv) / texture size, so frame (64,0,32,32) in a
        // 128×128 texture with uv (0.5,1) gives (80,32)/128 = (0.625,0.25).
        return off.plus(size * uv) * uvScale
    }

    /** The texture the region is cut from. */
    fun baseTexture(): Texture = texture
}
