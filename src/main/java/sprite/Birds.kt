/*
 * Sets up Flyers as five birds moving at 40 pixels a second across the given width.
 */
package sprite

/** A flock of birds of the [kind] ("crow"...) flying over [width] (pixels). */
class Birds(width: Float, path: String, anchor: String?) : Flyers(path, anchor, 5, 40f) {
    var kind = "crow"

    init {
        span = width
    }
}
