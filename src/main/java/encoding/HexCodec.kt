/*
 * Turns pairs of characters into bytes through Character.digit, high digit first.
 */
package encoding

/** Hex text to bytes. */
object HexCodec {
    /** The bytes of [hex] (two digits a byte, either case), or null when it is not hex. */
    fun decode(hex: String): ByteArray? {
        if (hex.length % 2 != 0) return null
        return ByteArray(hex.length / 2) {
            val hi = Character.digit(hex[2 * it], 16)
            val lo = Character.digit(hex[2 * it + 1], 16)
            // A return from the inline ByteArray initializer leaves decode itself, so one bad
            // digit yields null.
            if (hi < 0 || lo < 0) return null
            (hi * 16 + lo).toByte()
        }
    }
}
