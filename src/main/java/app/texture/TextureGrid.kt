/*
 * Cuts one texture region into a three-by-three grid of nine regions. The grid bounds give the
 * central cell, and the eight cells around it fill the rest of the region's frame. The constructor
 * does all the work once: it divides the grid by the texture's scale and then builds nine
 * TextureRegions on the same texture, each offset by the frame's origin.
 */
package app.texture

import rs.lib.mp.pixi.TextureBounds
import rs.lib.mp.pixi.TextureRegion

class TextureGrid constructor(subTexture: TextureRegion, grid: TextureBounds) {
    val subTexture: TextureRegion
    val grid: TextureBounds

    var topLeft: TextureRegion
        private set
    var topCenter: TextureRegion
        private set
    var topRight: TextureRegion
        private set
    var middleLeft: TextureRegion
        private set
    var center: TextureRegion
        private set
    var middleRight: TextureRegion
        private set
    var bottomLeft: TextureRegion
        private set
    var bottomCenter: TextureRegion
        private set
    var bottomRight: TextureRegion
        private set

    init {
        val texture = subTexture.texture
        val scale = texture.scale
        this.subTexture = subTexture
        // The grid is copied before scaling, so the caller's bounds are left untouched
        this.grid = TextureBounds(grid.x, grid.y, grid.width, grid.height)
        // Example: with scale 2, a grid at x 20 with width 40 becomes x 10 with width 20.
        this.grid.x = this.grid.x / scale
        this.grid.y = this.grid.y / scale
        this.grid.width = this.grid.width / scale
        this.grid.height = this.grid.height / scale
        val subFrame = subTexture.frame
        val subTextureValue = subTexture.texture
        val x = subFrame.x
        val y = subFrame.y
        val w = subFrame.width
        val h = subFrame.height
        val gridX = this.grid.x
        val gridY = this.grid.y
        val gridW = this.grid.width
        val gridH = this.grid.height
        // These are the width of the right column and the height of the bottom row, taken from
        // what the frame leaves past the grid. Example: frame width 100, grid x 10 and width 60
        // give 30.
        val remainderW = w - (gridX + gridW)
        val remainderH = h - (gridY + gridH)
        // Columns start at x, x + gridX and x + gridX + gridW, and rows start the same way from y,
        // so the nine cells sit side by side across the frame.
        topLeft = TextureRegion(
            subTextureValue,
            TextureBounds(x, y, gridX, gridY)
        )
        topCenter = TextureRegion(
            subTextureValue,
            TextureBounds(gridX + x, y, gridW, gridY)
        )
        topRight = TextureRegion(
            subTextureValue,
            TextureBounds(gridX + x + gridW, y, remainderW, gridY)
        )
        middleLeft = TextureRegion(
            subTextureValue,
            TextureBounds(x, gridY + y, gridX, gridH)
        )
        center = TextureRegion(
            subTextureValue,
            TextureBounds(gridX + x, gridY + y, gridW, gridH)
        )
        middleRight = TextureRegion(
            subTextureValue,
            TextureBounds(gridX + x + gridW, gridY + y, remainderW, gridH)
        )
        bottomLeft = TextureRegion(
            subTextureValue,
            TextureBounds(x, gridY + y + gridH, gridX, remainderH)
        )
        bottomCenter = TextureRegion(
            subTextureValue,
            TextureBounds(gridX + x, gridY + y + gridH, gridW, remainderH)
        )
        bottomRight = TextureRegion(
            subTextureValue,
            TextureBounds(gridX + x + gridW, gridY + y + gridH, remainderW, remainderH)
        )
    }
}
