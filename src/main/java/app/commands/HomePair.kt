/*
 * Holds two clip pairs and one float that starts at 1. setScale sets the very value getDuration
 * returns.
 */
package app.commands

/**
 * The clips a human leaves and enters the house with, each a pair (the human's clip, the house's
 * clip played with it), and how far into the home-in clip, in seconds, the human passes the door
 * ([setScale], [getDuration]).
 */
class HomePair(val homeIn: Pair<String, String>, val homeOut: Pair<String, String>) {
    private var duration = 1f

    fun setScale(value: Float) {
        duration = value
    }

    fun getDuration(): Float = duration
}
