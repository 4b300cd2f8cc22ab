/*
 * A game bound to one GL view. start only raises the isStarted flag, and no shown code clears it.
 */
package app.game

import app.display.GlView

/** A game played over the landscape of [glView]; the window's game container starts one at a time. */
abstract class Game(val glView: GlView) {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
    }
}

/** The game the HUD's primary action starts. */
class PrimaryGame(glView: GlView) : Game(glView)

/** The game the HUD's secondary action starts. */
class SecondaryGame(glView: GlView) : Game(glView)
