/*
 * Links the app's main atlas to its sprite factory. AppAssets owns one MainAtlas, whose factory
 * stays null until it is set. SpriteFactory reads a TextureAtlas's frames by name.
 */
package platform

import rs.lib.mp.pixi.ImageDisplayObject
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureRegion

/** The app's own images: the [MainAtlas] the HUD's icons and effects come from. */
class AppAssets {
    private val mainAtlas = MainAtlas()

    fun getMainAtlas(): MainAtlas = mainAtlas
}

/** The app's UI atlas; [spriteFactory] is set once the atlas is loaded. */
class MainAtlas {
    var spriteFactory: SpriteFactory? = null
}

/** Makes sprites and regions of the frames of [atlas] by name; a missing name fails. */
class SpriteFactory(val atlas: TextureAtlas) {
    fun create(name: String): ImageDisplayObject = atlas.requireSprite(name)

    /**
     * The same as create, under the name some callers use.
     */
    fun createSprite(name: String): ImageDisplayObject = create(name)

    fun getTexture(name: String): TextureRegion = atlas.requireRegion(name)
}
