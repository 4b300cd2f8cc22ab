/*
 * Tracks only whether its stage has been disposed.
 */
package stage

/** Helpers a landscape stage lends to what it shows. */
class StageHelper {
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}
