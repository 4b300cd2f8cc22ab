/*
 * Subclasses implement run, which Timer calls after the delay or on cancel.
 */
package time

/** Work a [Timer] runs once after [delayMs]; with isCanceled true when cancelled before that. */
abstract class DelayedTask(val delayMs: Long) {
    abstract fun run(isCanceled: Boolean)
}
