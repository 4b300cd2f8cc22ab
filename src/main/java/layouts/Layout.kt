package layouts

import rs.lib.mp.pixi.Stage

/** The layout root of a stage's user interface. */
class Layout(val stage: Stage) {
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}
