/*
 * Builds binary16 bits by moving the sign bit from 31 to 15, re-biasing the exponent from 127 to
 * 15, and rounding the 23-bit mantissa down to 10 bits. round does the shift and rounding for both
 * the normal and the subnormal path.
 */
package geom

/** Converts floats to IEEE 754 half precision (binary16) for vertex buffers. */
object HalfFloatEncoder {
    /**
     * The half-float bits of [value], rounded to nearest, ties to even. Values too large become
     * infinity, values too small become (signed) zero or a subnormal, and NaN stays NaN.
     */
    fun encode(value: Float): Short {
        val bits = value.toRawBits()
        val sign = (bits ushr 16) and 0x8000
        val exponent = (bits ushr 23) and 0xff
        val mantissa = bits and 0x7fffff
        // An all-ones exponent means infinity (zero mantissa) or NaN; NaN sets bit 9 so its half
        // mantissa stays nonzero.
        if (exponent == 0xff) {
            return (sign or 0x7c00 or (if (mantissa != 0) 0x200 else 0)).toShort()
        }
        // For example 1.0f has exponent 127, which gives 15, and encodes as 0x3c00.
        val e = exponent - 127 + 15
        if (e >= 0x1f) return (sign or 0x7c00).toShort()
        if (e <= 0) {
            // Values below 2^-25, less than half the smallest subnormal, become signed zero.
            if (e < -10) return sign.toShort()
            // Subnormal: the implicit leading 1 is shifted into the 10-bit mantissa.
            return (sign or round(mantissa or 0x800000, 14 - e)).toShort()
        }
        // A rounding carry out of the mantissa moves into the exponent, up to infinity.
        return (sign or ((e shl 10) + round(mantissa, 13))).toShort()
    }

    /** [m] shifted right by [shift] bits, rounded to nearest, ties to even. */
    private fun round(m: Int, shift: Int): Int {
        val r = m ushr shift
        val rest = m and ((1 shl shift) - 1)
        val half = 1 shl (shift - 1)
        // A tie rounds to even: m = 0b11 with shift 1 gives 2, and m = 0b01 gives 0.
        return if (rest > half || (rest == half && (r and 1) != 0)) r + 1 else r
    }
}
