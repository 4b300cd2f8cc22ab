/*
 * Each frame sets visibility from the season model's holiday flag; without a display object
 * nothing happens.
 */
package newyear

import sprite.Sprite

/** The New Year tree at the depth [distance]: it stands in the holidays only. */
class NewYearTree(distance: Float, path: String, anchor: String?) : Sprite(path, distance, anchor) {
    override fun onFrame() {
        displayObject?.isVisible = context.seasonModel.isHoliday
    }
}
