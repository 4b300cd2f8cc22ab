/*
 * A shared holder of one level, written through setLevel and read by the controls that share it.
 */
package uikit

/**
 * Where the landscape gets too busy to read the HUD over: the screen y below which controls that
 * share it draw a backing; -1 when the landscape names no such level.
 */
class ReadConflict {
    var level = -1
        private set

    fun setLevel(value: Int) {
        level = value
    }
}
