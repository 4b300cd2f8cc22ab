package sprite

import app.gesture.scroll.LandscapePart

/**
 * A group of parts with no picture of its own: its children's pictures go in its parent's
 * container. They are drawn from the art of [folder] (the season's), through [filter] (null: none).
 */
class DisplayContainer : LandscapePart() {
    var filter: String? = null
        private set
    var folder: String? = null
        private set

    fun setFilter(value: String?) {
        filter = value
    }

    fun setFolder(value: String?) {
        folder = value
    }
}
