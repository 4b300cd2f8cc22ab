/*
 * Splits a texture region into three consecutive strips (start, center and end) along the axis
 * named by direction. The init block divides both given sizes by the texture's scale, then lays
 * out start, center and end in that order, and the end strip takes whatever length of the frame
 * remains.
 */
package app.texture

import rs.lib.mp.pixi.TextureBounds
import rs.lib.mp.pixi.TextureRegion

class ThreePartSlice(
    subTexture: TextureRegion,
    firstSize: Float,
    secondSize: Float,
    direction: String = "horizontal"
) {
    var firstSize: Float = 0f
        private set
    private var secondSize: Float = 0f

    val subTexture: TextureRegion
    val direction: String
    /**
     * The length of the end strip along the chosen axis. Example: frame width 100 with sizes 20
     * and 50 at scale 1 gives 30.
     */
    var remainder: Float = 0f
        private set
    lateinit var start: TextureRegion
    lateinit var end: TextureRegion
    lateinit var center: TextureRegion

    init {
        val scale = subTexture.texture.scale
        this.firstSize = firstSize / scale
        this.secondSize = secondSize / scale
        this.subTexture = subTexture
        this.direction = direction
        val frame = subTexture.frame
        val x = frame.x
        val y = frame.y
        val totalWidth = frame.width
        val totalHeight = frame.height
        val texture = subTexture.texture
        // Only "horizontal" and "vertical" build the strips; any other direction leaves start,
        // center and end uninitialised, so reading them throws, and remainder stays 0.
        if (direction == "horizontal") {
            start = TextureRegion(texture, TextureBounds(x, y, this.firstSize, totalHeight))
            center = TextureRegion(texture, TextureBounds(x + this.firstSize, y, this.secondSize, totalHeight))
            remainder = totalWidth - (this.firstSize + this.secondSize)
            end = TextureRegion(texture, TextureBounds(x + this.firstSize + this.secondSize, y, remainder, totalHeight))
        } else if (direction == "vertical") {
            start = TextureRegion(texture, TextureBounds(x, y, totalWidth, this.firstSize))
            center = TextureRegion(texture, TextureBounds(x, y + this.firstSize, totalWidth, this.secondSize))
            remainder = totalHeight - (this.firstSize + this.secondSize)
            end = TextureRegion(
                texture,
                TextureBounds(
                    x,
                    y + this.firstSize + this.secondSize,
                    totalWidth,
                    totalHeight - (this.firstSize + this.secondSize)
                )
            )
        }
    }

    companion object
}
