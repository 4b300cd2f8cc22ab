package animation

/** Bit flags. */
object BitUtils {
    /** The flag with only bit [n] set. */
    fun bit(n: Int): Int = 1 shl n
}
