/*
 * A ground segment with one toggle. Each added horse flips the entry end, so after the first
 * onHorseAdded the entries alternate, starting at x1.
 */
package cyvimex

/**
 * A stretch of ground the horses of a [CyviMexPart] walk along, from [x1] to [x2] at height [y],
 * in the part's units before its scale. Horses enter it from alternate ends.
 */
class HorseArea(val x1: Float, val x2: Float, val y: Float) {
    /** Whether the next horse enters at [x1] (else at [x2]). */
    var fromX1 = false
        private set

    fun onHorseAdded() {
        fromX1 = !fromX1
    }
}
