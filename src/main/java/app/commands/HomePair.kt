package app.commands

/**
 * The clips a human leaves and enters the house with, each a pair (the human's clip, the house's
 * clip played with it), and the [scale] they are played at.
 */
class HomePair(val homeIn: Pair<String, String>, val homeOut: Pair<String, String>) {
    private var scale = 1f

    fun setScale(value: Float) {
        scale = value
    }
}
