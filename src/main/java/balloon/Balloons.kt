/*
 * Passes fixed arguments to Flyers and exposes the inherited span through setWidth.
 */
package balloon

import sprite.Flyers

/** Hot-air balloons drifting slowly across the sky, over the width given ([setWidth], pixels). */
class Balloons(path: String, anchor: String?) : Flyers(path, anchor, 2, 6f) {
    fun setWidth(value: Float) {
        span = value
    }
}
