/*
 * Holds one bolt's unchanging data. toString gives its uin, so logs and string joins show the
 * bolt's name.
 */
package thunder

/**
 * One bolt of lightning, named by [uin]: it strikes at [x], -1 at the sky's left edge to 1 at its
 * right; [spriteIndex] is the sprite it is drawn with, -1 when the sky picks one; [scaleOffset] is
 * added to the scale of its sprite.
 */
class Bolt(val uin: String, val x: Float, val scaleOffset: Float, val spriteIndex: Int = -1) {
    override fun toString() = uin
}
