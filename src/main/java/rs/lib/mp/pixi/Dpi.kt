/*
 * Maps the density ids 1 to 5 to folder names and scale factors through two arrays indexed by id,
 * and picks the id nearest a display density.
 */
package rs.lib.mp.pixi

/** The display densities art is made for: id 1 (mdpi) to 5 (xxxhdpi), with folder and scale. */
object Dpi {
    private val names = arrayOf("", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi")
    /**
     * Index 0 is no density id and idOf never returns it; on a tie idOf keeps the lower id, so
     * density 2.5, halfway between 2 and 3, gives id 3.
     */
    private val scales = floatArrayOf(1f, 1f, 1.5f, 2f, 3f, 4f)

    /**
     * Returns the array itself, entry 0 included.
     */
    fun getFolderNames(): Array<String> = names

    /**
     * An id outside 0 to 5 throws here and in getScale.
     */
    fun getLabel(dpi: Int): String = names[dpi]

    fun getScale(dpi: Int): Float = scales[dpi]

    /** The id whose scale is nearest to a display's [density]. */
    fun idOf(density: Float): Int = (1..5).minBy { kotlin.math.abs(scales[it] - density) }
}

/** Dpi scales, as the horse part reads them. */
object DpiScale {
    fun scaleOf(dpi: Int): Float = Dpi.getScale(dpi)
}

/** Debug switches of the display engine. */
object PixiConfig {
    var debug = false
}
