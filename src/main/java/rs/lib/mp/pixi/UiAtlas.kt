/*
 * Texture atlas that requires a frame named "reserved" and stores that frame's width, truncated,
 * plus 2, so 30.7 gives 32; a missing frame throws IllegalStateException.
 */
package rs.lib.mp.pixi

import rs.lib.mp.fb.MpFbTextureAtlas

class UiAtlas(texture: Texture, atlas: MpFbTextureAtlas, flags: Int) : TextureAtlas(texture, atlas, flags) {
    var reservedSize = 0
        private set

    init {
        val frame = findFrame("reserved") ?: throw IllegalStateException("Required value was null.")
        val w = frame.getWidth().toInt()
        reservedSize = w + 2
    }
}
