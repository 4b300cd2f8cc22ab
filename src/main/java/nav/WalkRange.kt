/*
 * Holds a walker's x bounds; start is fixed, while end can move directly or through maxExtent.
 */
package nav

/** The x interval a walker may use, from [start] to [end]. */
class WalkRange(val start: Float, var end: Float) {
    /** The far end; setting it moves [end] and keeps [start]. */
    var maxExtent: Float
        get() = end
        set(value) {
            end = value
        }

    fun minX() = start

    fun maxX() = end
}
