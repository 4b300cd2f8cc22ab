/*
 * Declares a display object's own size, which DobUtil uses instead of measuring children, plus
 * getter-style extensions.
 */
package rs.lib.mp.pixi

/** A display object with a size of its own. */
interface Sizable {
    val width: Float
    val height: Float

    fun setSize(width: Float, height: Float)
    fun setWidth(width: Float)
    fun setHeight(height: Float)
}

/**
 * Lets Kotlin callers write getWidth() as on other display objects; it returns the property.
 */
fun Sizable.getWidth(): Float = width

fun Sizable.getHeight(): Float = height
