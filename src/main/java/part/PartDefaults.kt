package part

/** Where a part's drawing sits in its box: its origin at ([x], [y]) of the box's size. */
class PartAlignment(val x: Float, val y: Float)

/** The usual settings of parts. */
object PartDefaults {
    /** Drawn from the box's top left corner. */
    val DEFAULT = PartAlignment(0f, 0f)
}
