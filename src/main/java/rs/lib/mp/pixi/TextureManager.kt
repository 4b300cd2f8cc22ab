/*
 * Keeps a renderer's textures in an insertion-ordered set that callers add to and remove from, and
 * hands out bitmap load tasks; dispose disposes every texture still held.
 */
package rs.lib.mp.pixi

import platform.PathResourceLocator

/** The textures a renderer holds; a texture is in it from its making until it is disposed. */
class TextureManager {
    /**
     * A set, so adding a texture twice keeps one entry.
     */
    private val all = LinkedHashSet<Texture>()

    val textures: Collection<Texture>
        get() = all

    fun add(texture: Texture) {
        all.add(texture)
    }

    fun remove(texture: Texture) {
        all.remove(texture)
    }

    fun have(texture: Texture): Boolean = texture in all

    /** A task that loads the bitmap at [path] into a new texture with [flags]. */
    fun loadBitmapTexture(renderer: Renderer, path: String, flags: Int): TextureLoadTask =
        MpBitmapTextureLoadTask(renderer, PathResourceLocator(path), null).apply { setFlags(flags) }

    fun dispose() {
        // Iterates a copy, so the set may change while textures are disposed.
        for (texture in all.toList()) texture.dispose()
    }
}
