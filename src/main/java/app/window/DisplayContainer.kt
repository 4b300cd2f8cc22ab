/*
 * Holds the GL view and the current game; startGame sets game before starting it, so game is
 * already set while the game starts.
 */
package app.window

import app.display.GlView
import app.game.Game

/** Runs a game over the landscape of [glView], one at a time: [game] is the one running. */
class DisplayContainer(val glView: GlView) {
    var game: Game? = null
        private set

    fun startGame(game: Game) {
        this.game = game
        game.start()
    }
}
