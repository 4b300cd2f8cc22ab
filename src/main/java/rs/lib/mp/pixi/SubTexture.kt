package rs.lib.mp.pixi

/** The region [rect] of [texture]. */
fun SubTexture(texture: Texture, rect: Rectangle): TextureRegion =
    TextureRegion(texture, TextureBounds(rect.x, rect.y, rect.width, rect.height))
